/*
 * Returns the array's nodes one at a time in order, then null once all have been returned.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

/**
 * Iterates over the nodes of an array.
 */
public final class ArrayNodeIterator implements NodeIterator {
    private final XNode[] nodes;
    private int index;

    public ArrayNodeIterator(XNode[] nodes) {
        this.nodes = nodes;
    }

    public XNode next() {
        return (index < nodes.length) ? nodes[index++] : null;
    }
}
