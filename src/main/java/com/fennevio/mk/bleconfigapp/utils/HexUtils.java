package com.fennevio.mk.bleconfigapp.utils;

/** Converts between bytes and their upper-case hex text. */
public class HexUtils {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    /** Two hex digits a byte; an odd last digit is dropped. */
    public static byte[] toBytes(String hex) {
        final byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    public static String toHex(byte value) {
        return "" + DIGITS[(value >> 4) & 0x0F] + DIGITS[value & 0x0F];
    }

    public static String toHex(byte[] data) {
        return toHex(data, 0, data.length, "");
    }

    /** length bytes from offset, with separator between them. */
    public static String toHex(byte[] data, int offset, int length, String separator) {
        final StringBuilder text = new StringBuilder();
        for (int i = offset; i < offset + length; i++) {
            if (i > offset) {
                text.append(separator);
            }
            text.append(toHex(data[i]));
        }
        return text.toString();
    }
}
