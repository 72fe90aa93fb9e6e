/*
 * A CharSequence view over a slice of a char array that does not copy it. subSequence shares the
 * same array, so later writes to the array show through every view. toString is the only method
 * that makes a copy.
 */
package com.obdelio.xmleditapp.desktop.browse;

class CharArray implements CharSequence {
    private char[] chars;
    private int offset;
    private int count;
    
    public CharArray(char[] newChars, int newOffset, int newCount) {
        set(newChars, newOffset, newCount);
    }
    
    /**
     * Checks that the slice fits inside the array. For a 10-char array, offset 8 with count 2 is
     * accepted, while count 3 throws IllegalArgumentException. A null array also throws.
     */
    public void set(char[] newChars, int newOffset, int newCount) {
        if (newChars != null &&
            newOffset >= 0 && newCount >= 0 &&
            newOffset + newCount <= newChars.length) {
            chars = newChars;
            offset = newOffset;
            count = newCount;
        } else {
            throw new IllegalArgumentException();
        }
    }
    
    public int length() {
        return count;
    }
    
    public char charAt(int index) {
        return chars[offset + index];
    }
    
    public CharSequence subSequence(int start, int end) {
        // Indices are relative to this view. For a view with offset 4 and count 6, subSequence(1,
        // 3) gives offset 5 and count 2 on the same array.
        if (start >= 0 && end >= 0 && start <= end && end <= count) {
            return new CharArray(chars, offset + start, end - start);
        } else {    
            throw new IndexOutOfBoundsException();
        }
    }
    
    public String toString() {
        return new String(chars, offset, count);
    }
}
