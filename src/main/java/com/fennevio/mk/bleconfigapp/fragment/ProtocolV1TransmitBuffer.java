/*
 * Holds the fragments of the APDU being sent and a cursor to the next one, so sending can resume
 * from a given index.
 */
package com.fennevio.mk.bleconfigapp.fragment;

import java.util.ArrayList;
import java.util.List;

public class ProtocolV1TransmitBuffer {
    private List<ProtocolV1Fragment> fragments = new ArrayList<ProtocolV1Fragment>();
    private int currentFragment = 0;

    public void prepareNextApdu(byte[] apduCommand) {
        this.fragments = ProtocolV1FragmentFactory.createFragmentsForApdu(apduCommand);
        this.currentFragment = 0;
    }

    public ProtocolV1Fragment nextFragment() {
        // Throws IndexOutOfBoundsException once the cursor passes the end, so check
        // allFragmentsSent first.
        return this.fragments.get(this.currentFragment++);
    }

    public boolean allFragmentsSent() {
        return this.currentFragment == this.fragments.size();
    }

    public void restartFromFragment(int fragmentIx) {
        // Indices from 0 up to the fragment count minus one rewind or skip the cursor.
        if (fragmentIx >= this.fragments.size()) {
            throw new IllegalArgumentException("Specified fragment number exceeds number of available fragments");
        }
        this.currentFragment = fragmentIx;
    }
}
