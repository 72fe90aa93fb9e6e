package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

/**
 * Iterates over the empty node-set.
 */
public final class NullNodeIterator implements NodeIterator {
    /**
     * A shared instance: having no state, this iterator may be shared.
     */
    public static final NullNodeIterator INSTANCE = new NullNodeIterator();

    public XNode next() {
        return null;
    }
}
