package com.obdelio.xml.load;

import com.obdelio.xml.doc.Node;

/**
 * A range of sibling nodes that another document may include.
 */
public final class Includable
{
    /** The ID of the included element, null for the whole document. */
    public final String id;
    public final String label;
    public final Node firstNode;
    public final Node lastNode;

    public Includable(String id, String label, Node firstNode, Node lastNode)
    {
        this.id = id;
        this.label = label;
        this.firstNode = firstNode;
        this.lastNode = lastNode;
    }
}
