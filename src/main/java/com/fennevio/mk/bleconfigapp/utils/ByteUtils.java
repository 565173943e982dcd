/*
 * Helpers for bytes and hex text: join concatenates two arrays, and convertLeBe reverses the order
 * of the two-digit pairs.
 */
package com.fennevio.mk.bleconfigapp.utils;

public class ByteUtils {

    public static byte[] join(byte[] first, byte[] second) {
        final byte[] joined = new byte[first.length + second.length];
        System.arraycopy(first, 0, joined, 0, first.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        return joined;
    }

    /** Reverses the byte order of a hex string: "0A0B0C" gives "0C0B0A". */
    public static String convertLeBe(String hex) {
        final StringBuilder reversed = new StringBuilder();
        // Works through the pairs from the end. With an odd length the first character is dropped:
        // "ABC" gives "BC".
        for (int i = hex.length() - 2; i >= 0; i -= 2) {
            reversed.append(hex, i, i + 2);
        }
        return reversed.toString();
    }
}
