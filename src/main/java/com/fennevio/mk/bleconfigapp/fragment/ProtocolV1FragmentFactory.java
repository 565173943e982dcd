/*
 * Splits an outgoing APDU into chunks of up to 19 bytes and wraps each as a fragment whose counter
 * tells how many fragments still follow. A single chunk becomes one STAND_ALONE fragment;
 * otherwise the first is INITIAL, the last is FINAL with counter 0, and any between are
 * INTERMEDIATE.
 */
package com.fennevio.mk.bleconfigapp.fragment;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

public final class ProtocolV1FragmentFactory {
    public static final int MAX_FRAGMENT_NO = 31;

    private ProtocolV1FragmentFactory() {
    }

    public static List<ProtocolV1Fragment> createFragmentsForApdu(byte[] apduCommand) {
        ArrayList<ProtocolV1Fragment> frags = new ArrayList<ProtocolV1Fragment>();
        List<byte[]> fragments = splitIntoFragments(apduCommand);
        int fragCount = fragments.size();
        if (fragCount == 1) {
            // Uses the whole APDU as the body, which fits because a single chunk means at most 19
            // bytes.
            frags.add(new ProtocolV1Fragment(ProtocolV1Fragment.Type.STAND_ALONE, 0, apduCommand));
        } else {
            // Counters that do not fit the 5-bit header field are sent as 0
            for (int i = 0; i < fragCount; ++i) {
                if (i == 0) {
                    if (fragCount - 1 <= MAX_FRAGMENT_NO) {
                        // The counter equals the number of fragments after this one; e.g. a
                        // 45-byte APDU splits 19+19+7, giving INITIAL 2, INTERMEDIATE 1, FINAL 0.
                        frags.add(new ProtocolV1Fragment(ProtocolV1Fragment.Type.INITIAL, fragCount - 1, fragments.get(i)));
                        continue;
                    }
                    frags.add(new ProtocolV1Fragment(ProtocolV1Fragment.Type.INITIAL, 0, fragments.get(i)));
                    continue;
                }
                if (i == fragCount - 1) {
                    frags.add(new ProtocolV1Fragment(ProtocolV1Fragment.Type.FINAL, 0, fragments.get(i)));
                    continue;
                }
                if (fragCount - 1 - i <= MAX_FRAGMENT_NO) {
                    frags.add(new ProtocolV1Fragment(ProtocolV1Fragment.Type.INTERMEDIATE, fragCount - 1 - i, fragments.get(i)));
                    continue;
                }
                frags.add(new ProtocolV1Fragment(ProtocolV1Fragment.Type.INTERMEDIATE, 0, fragments.get(i)));
            }
        }
        return frags;
    }

    private static List<byte[]> splitIntoFragments(byte[] apdu) {
        ArrayList<byte[]> result = new ArrayList<byte[]>();
        ByteArrayInputStream bais = new ByteArrayInputStream(apdu);
        // An empty APDU yields no chunks, so createFragmentsForApdu returns an empty list.
        while (bais.available() > 0) {
            byte[] fragment = new byte[Math.min(ProtocolV1Fragment.FRAGMENT_BODY_MAX_SIZE, bais.available())];
            // ByteArrayInputStream returns every requested byte while enough remain, so this check
            // only guards that invariant.
            int read = bais.read(fragment, 0, fragment.length);
            if (read != fragment.length) {
                throw new IllegalStateException("Failed to read bytes from input stream while splitting APDU");
            }
            result.add(fragment);
        }
        return result;
    }
}
