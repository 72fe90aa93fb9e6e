package com.obdelio.xmleditapp.cmd.spell;

/**
 * A "char sequence" where the underlying char array is "attached" to an
 * object of this class instead of being "copied" into it.
 * <p>
 * Instances of this class are mutable: the underlying char array,
 * its offset and its length may be changed.
 */
public final class SimpleCharSequence implements CharSequence
{
    private char[] chars;
    private int offset;
    private int length;

   /**
    * Creates an uninitialized SimpleCharSequence.
    */
    public SimpleCharSequence()
    {
    }

   /**
    * Creates an SimpleCharSequence attached to chars.
    */
    public SimpleCharSequence(char[] chars)
    {
        initialize(chars, 0, chars.length);
    }

   /**
    * Creates an SimpleCharSequence attached to chars, offset and length.
    */
    public SimpleCharSequence(char[] chars, int offset, int length)
    {
        initialize(chars, offset, length);
    }

    public void initialize(char[] chars)
    {
        initialize(chars, 0, chars.length);
    }

    public void initialize(char[] chars, int offset, int length)
    {
        // The array is kept, not copied, so later changes to it show through this sequence.
        this.chars = chars;
        this.offset = offset;
        this.length = length;
    }

   /**
    * Returns the underlying char array.
    */
    public char[] getChars()
    {
        return chars;
    }

    public int length()
    {
        return length;
    }

    public char charAt(int index)
    {
        // The index is relative to offset: with offset 4, charAt(0) reads chars[4].
        return chars[offset + index];
    }

    public CharSequence subSequence(int start, int end)
    {
        if (start < 0 || end < start || end > length) {
            throw new IndexOutOfBoundsException("[" + start + "," + end +
                  "] not inside [0," + length + "]");
        }

        // The sub-sequence shares the same array. With offset 4, [1,3) gives offset 5 and length
        // 2.
        return new SimpleCharSequence(chars, offset + start, end - start);
    }

    public String toString()
    {
        // This is the only place where characters are copied out of the array.
        return new String(chars, offset, length);
    }
}
