/*
 * Stores a string's characters in an array of exactly its size, returned as is by getTextChars.
 */
package com.obdelio.xml.doc;

/**
 * A {@link TextAccess} holding a string.
 */
public final class TextAccessImpl implements TextAccess {
    private char[] chars;

    public TextAccessImpl(String text) {
        setText(text);
    }

    public void setText(String text) {
        // Null becomes an empty array, so getText then returns an empty string.
        chars = (text == null) ? new char[0] : text.toCharArray();
    }

    public char[] getTextChars() {
        return chars;
    }

    public int getTextLength() {
        return chars.length;
    }

    public String getText() {
        return new String(chars);
    }
}
