package com.obdelio.util;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;

/**
 * Base64 encoding of bytes (RFC 2045 alphabet). Decoding skips whitespace and line breaks.
 */
public final class Base64
{
    private Base64() {}

    /**
     * Line length used by {@link #encode(byte[])}.
     */
    public static final int LINE_LENGTH = 76;

    /**
     * Encodes bytes in lines of {@link #LINE_LENGTH} characters separated by '\n'.
     */
    public static String encode(byte[] bytes)
    {
        return encode(bytes, LINE_LENGTH);
    }

    /**
     * Encodes bytes in lines of lineLength characters (rounded down to a multiple of 4)
     * separated by '\n'. A lineLength of 0 or less gives a single line.
     */
    public static String encode(byte[] bytes, int lineLength)
    {
        if (lineLength < 4) {
            return java.util.Base64.getEncoder().encodeToString(bytes);
        }
        return java.util.Base64.getMimeEncoder(lineLength, new byte[] { '\n' })
            .encodeToString(bytes);
    }

    /**
     * Decodes s.
     *
     * @throws IllegalArgumentException if s is not valid Base64
     */
    public static byte[] decode(String s)
    {
        return java.util.Base64.getDecoder().decode(stripWhitespace(s, Integer.MAX_VALUE));
    }

    /**
     * Same as {@link #decode(String)} but decodes at most maxBytes bytes.
     */
    public static byte[] decode(String s, int maxBytes)
    {
        // 4 characters give 3 bytes.
        int maxChars = (maxBytes <= Integer.MAX_VALUE / 4 - 4)?
            4 * ((maxBytes + 2) / 3) : Integer.MAX_VALUE;
        byte[] bytes =
            java.util.Base64.getDecoder().decode(stripWhitespace(s, maxChars));
        if (bytes.length > maxBytes) {
            byte[] tmp = new byte[maxBytes];
            System.arraycopy(bytes, 0, tmp, 0, maxBytes);
            bytes = tmp;
        }
        return bytes;
    }

    private static String stripWhitespace(String s, int maxChars)
    {
        StringBuilder buffer = new StringBuilder(Math.min(s.length(), maxChars));
        for (int i = 0, n = s.length(); i < n && buffer.length() < maxChars; ++i) {
            char c = s.charAt(i);
            if (!Character.isWhitespace(c)) {
                buffer.append(c);
            }
        }
        return buffer.toString();
    }

    /**
     * Writes the Base64 encoding, in lines of {@link #LINE_LENGTH} characters, of the bytes
     * written to it. {@link #close} writes the last characters and closes the wrapped stream.
     */
    public static final class OutputStream extends FilterOutputStream
    {
        public OutputStream(java.io.OutputStream out)
        {
            super(java.util.Base64.getMimeEncoder(LINE_LENGTH, new byte[] { '\n' })
                  .wrap(out));
        }

        @Override
        public void write(byte[] bytes, int offset, int length)
            throws IOException
        {
            out.write(bytes, offset, length);
        }
    }

    /**
     * Reads the bytes decoded from the Base64 characters of the wrapped stream; line breaks
     * are skipped.
     */
    public static final class InputStream extends FilterInputStream
    {
        public InputStream(java.io.InputStream in)
        {
            super(java.util.Base64.getMimeDecoder().wrap(in));
        }
    }
}
