/*
 * A growable, reusable list of NodeItem objects: each append method wraps its arguments in a new
 * NodeItem and hands it to add, which doubles the backing array when it is full; only the first
 * size slots are meaningful.
 */
package com.obdelio.xmleditapp.cmd.diff;

import com.obdelio.xml.doc.Inclusion;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.SerialNumber;
import com.obdelio.xml.doc.Text;

/**
 * A reusable list of NodeItems: the first <code>size</code> elements of
 * <code>list</code>.
 */
/*package*/ final class NodeItemList
{
    public NodeItem[] list = new NodeItem[64];
    public int size;

    /**
     * Nulls the used slots so the list keeps no reference to old items, while the array keeps its
     * capacity for reuse.
     */
    public void clear()
    {
        for (int i = 0; i < size; ++i) {
            list[i] = null;
        }
        size = 0;
    }

    public void append(Text text, int offset, int length)
    {
        add(new NodeItem(text, offset, length));
    }

    public void append(Node node, SerialNumber serialNumber)
    {
        add(new NodeItem(node, serialNumber));
    }

    public void append(Inclusion inclusion, Node firstIncluded, Node lastIncluded)
    {
        add(new NodeItem(inclusion, firstIncluded, lastIncluded));
    }

    private void add(NodeItem item)
    {
        if (size == list.length) {
            // The array starts with 64 slots, so size is never 0 here; doubling means 64 full
            // slots grow to 128.
            NodeItem[] list2 = new NodeItem[2 * size];
            System.arraycopy(list, 0, list2, 0, size);
            list = list2;
        }
        list[size++] = item;
    }
}
