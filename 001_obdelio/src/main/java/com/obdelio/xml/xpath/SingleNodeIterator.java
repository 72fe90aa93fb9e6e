package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

/**
 * Iterates over a node-set containing a single node.
 */
public final class SingleNodeIterator implements NodeIterator {
    private XNode node;

    public SingleNodeIterator(XNode node) {
        this.node = node;
    }

    public XNode next() {
        XNode next = node;
        node = null;
        return next;
    }
}
