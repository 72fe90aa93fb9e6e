package com.obdelio.xmledit.edit;

import com.obdelio.xml.doc.TextNode;

/**
 * A reusable list of TextRanges: the first size entries of list are used.
 * The TextRange objects are kept and refilled by later appends.
 */
public final class TextRangeList
{
    public TextRange[] list = new TextRange[8];
    public int size;

    public void append(TextNode text, int offset, int count)
    {
        if (size == list.length) {
            TextRange[] list2 = new TextRange[2 * size];
            System.arraycopy(list, 0, list2, 0, size);
            list = list2;
        }

        TextRange range = list[size];
        if (range == null) {
            range = list[size] = new TextRange();
        }
        range.text = text;
        range.offset = offset;
        range.count = count;
        ++size;
    }

    /**
     * Empties the list; the text nodes are released.
     */
    public void removeAll()
    {
        for (int i = 0; i < size; ++i) {
            list[i].text = null;
        }
        size = 0;
    }
}
