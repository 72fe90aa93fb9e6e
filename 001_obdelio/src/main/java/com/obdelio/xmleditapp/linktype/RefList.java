package com.obdelio.xmleditapp.linktype;

import java.net.URL;

/**
 * A growable list of link targets, held as flat pairs: at 2*i the URL of the target document
 * (null for the document itself), at 2*i+1 the ref inside it (null for the whole document).
 */
public final class RefList {
    public Object[] list = new Object[8];
    /**
     * Twice the number of targets.
     */
    public int size;

    public void add(URL url, String ref) {
        if (size + 2 > list.length) {
            Object[] grown = new Object[2 * list.length];
            System.arraycopy(list, 0, grown, 0, size);
            list = grown;
        }
        list[size++] = url;
        list[size++] = ref;
    }

    public void clear() {
        for (int i = 0; i < size; ++i) {
            list[i] = null;
        }
        size = 0;
    }
}
