package com.obdelio.xmledit.edit;

import com.obdelio.xml.doc.TextNode;

/**
 * A range of count characters, starting at offset, in a text node.
 */
public final class TextRange
{
    public TextNode text;
    public int offset;
    public int count;

    public TextRange()
    {
    }

    public TextRange(TextNode text, int offset, int count)
    {
        this.text = text;
        this.offset = offset;
        this.count = count;
    }
}
