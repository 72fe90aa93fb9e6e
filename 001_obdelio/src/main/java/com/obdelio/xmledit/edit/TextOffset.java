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

    @Override
    public String toString()
    {
        return "TextOffset[" + text + "," + offset + "]";
    }
}
