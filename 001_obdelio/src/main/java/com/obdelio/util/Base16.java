package com.obdelio.util;

/**
 * Hexadecimal encoding of bytes, two digits a byte.
 */
public final class Base16
{
    private Base16() {}

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Returns bytes as upper-case hexadecimal digits, two a byte.
     */
    public static String encode(byte[] bytes)
    {
        StringBuilder buffer = new StringBuilder(2 * bytes.length);
        for (byte b : bytes) {
            buffer.append(DIGITS[(b >> 4) & 0xF]);
            buffer.append(DIGITS[b & 0xF]);
        }
        return buffer.toString();
    }

    /**
     * Decodes hexadecimal digits (either case). Whitespace is skipped.
     *
     * @throws IllegalArgumentException if s contains a character which is not a digit or
     * an odd number of digits
     */
    public static byte[] decode(String s)
    {
        return decode(s, Integer.MAX_VALUE);
    }

    /**
     * Same as {@link #decode(String)} but decodes at most maxBytes bytes.
     */
    public static byte[] decode(String s, int maxBytes)
    {
        byte[] bytes = new byte[Math.min(s.length() / 2, maxBytes)];
        int count = 0;
        int high = -1;

        for (int i = 0, n = s.length(); i < n && count < bytes.length; ++i) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                continue;
            }
            int digit = Character.digit(c, 16);
            if (digit < 0) {
                throw new IllegalArgumentException("'" + c + "', not a hexadecimal digit");
            }
            if (high < 0) {
                high = digit;
            } else {
                bytes[count++] = (byte) ((high << 4) | digit);
                high = -1;
            }
        }
        if (high >= 0) {
            throw new IllegalArgumentException("odd number of hexadecimal digits");
        }

        if (count < bytes.length) {
            byte[] tmp = new byte[count];
            System.arraycopy(bytes, 0, tmp, 0, count);
            bytes = tmp;
        }
        return bytes;
    }
}
