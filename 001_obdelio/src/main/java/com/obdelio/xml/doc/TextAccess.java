package com.obdelio.xml.doc;

/**
 * Read access to a sequence of characters: a text node or a plain string.
 */
public interface TextAccess {
    /**
     * Returns the characters; the array may be longer than {@link #getTextLength}. Do not modify
     * it.
     */
    char[] getTextChars();

    int getTextLength();

    String getText();
}
