package com.obdelio.xmleditapp.cmd.diff.myers;

/**
 * A reusable list of Deltas: the first <code>size</code> elements of
 * <code>list</code>, in increasing offset order.
 */
public final class DeltaList
{
    public Delta[] list = new Delta[16];
    public int size;

    public void clear()
    {
        for (int i = 0; i < size; ++i) {
            list[i] = null;
        }
        size = 0;
    }

    public void add(Delta delta)
    {
        if (size == list.length) {
            Delta[] list2 = new Delta[2 * size];
            System.arraycopy(list, 0, list2, 0, size);
            list = list2;
        }
        list[size++] = delta;
    }
}
