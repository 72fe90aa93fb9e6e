package com.obdelio.xmleditapp.cmd.diff.vcdiff;

/**
 * A growable array of bytes, read by the VCDIFF encoder and decoder and
 * written by the decoder.
 */
public final class ByteAccess
{
    private byte[] bytes;
    private int length;

    /**
     * An empty array.
     */
    public ByteAccess()
    {
        bytes = new byte[1024];
        length = 0;
    }

    /**
     * @param bytes the content
     * @param copy if true, a copy of bytes is used; otherwise bytes is
     * used as is
     */
    public ByteAccess(byte[] bytes, boolean copy)
    {
        this.bytes = copy ? bytes.clone() : bytes;
        length = bytes.length;
    }

    public int length()
    {
        return length;
    }

    public byte get(int index)
    {
        if (index >= length) {
            throw new IndexOutOfBoundsException(index + " >= " + length);
        }
        return bytes[index];
    }

    public void append(byte b)
    {
        ensureCapacity(length + 1);
        bytes[length++] = b;
    }

    public void append(byte[] b, int offset, int count)
    {
        ensureCapacity(length + count);
        System.arraycopy(b, offset, bytes, length, count);
        length += count;
    }

    private void ensureCapacity(int capacity)
    {
        if (capacity > bytes.length) {
            byte[] bytes2 = new byte[Math.max(capacity, 2 * bytes.length)];
            System.arraycopy(bytes, 0, bytes2, 0, length);
            bytes = bytes2;
        }
    }

    /**
     * Returns the content, a new array unless the underlying array has
     * exactly the length of the content.
     */
    public byte[] getBytes()
    {
        if (length == bytes.length) {
            return bytes;
        }
        byte[] result = new byte[length];
        System.arraycopy(bytes, 0, result, 0, length);
        return result;
    }
}
