package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

/**
 * Iterates over the nodes of a node-set, in document order for the node-sets computed by this
 * package.
 */
public interface NodeIterator {
    /**
     * Returns the next node, or null when there are no more nodes.
     */
    XNode next() throws EvalException;
}
