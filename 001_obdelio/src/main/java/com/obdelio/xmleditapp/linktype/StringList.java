/*
 * Holds found strings; LinkHandler clears and refills one per kind for each element.
 */
package com.obdelio.xmleditapp.linktype;

/**
 * A growable list of strings, reused from element to element.
 */
public final class StringList {
    public String[] list = new String[4];
    public int size;

    public void add(String s) {
        if (size == list.length) {
            // Grows only when full; doubling from 4 gives 8, 16 and so on.
            String[] grown = new String[2 * size];
            System.arraycopy(list, 0, grown, 0, size);
            list = grown;
        }
        list[size++] = s;
    }

    public void clear() {
        // Nulls the used slots so dropped strings can be collected.
        for (int i = 0; i < size; ++i) {
            list[i] = null;
        }
        size = 0;
    }
}
