package com.obdelio.xmledit.edit;

import com.obdelio.xml.doc.TextNode;

/**
 * A position in a text node (text, comment or processing instruction):
 * the node and an offset between 0 and its text length.
 */
public final class TextOffset
{
    /**
     * The text node; null when this offset points nowhere.
     */
    public TextNode text;

    /**
     * The offset in the text of the node.
     */
    public int offset;

    public TextOffset()
    {
        this(null, -1);
    }

    public TextOffset(TextNode text, int offset)
    {
        this.text = text;
        this.offset = offset;
    }

    /**
     * Returns a new TextOffset with the same text node and offset.
     */
    public TextOffset copy()
    {
        return new TextOffset(text, offset);
    }

    /**
     * Two offsets are equal when they point at the same place: the same text node (by identity)
     * and the same offset.
     */
    @Override
    public boolean equals(Object other)
    {
        return (other instanceof TextOffset) &&
            ((TextOffset) other).text == text && ((TextOffset) other).offset == offset;
    }

    @Override
    public int hashCode()
    {
        return System.identityHashCode(text) * 31 + offset;
    }

    @Override
    public String toString()
    {
        return "TextOffset[" + text + "," + offset + "]";
    }
}
