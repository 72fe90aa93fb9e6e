package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

import java.util.ArrayList;

/**
 * A node-set value. The nodes given by the iterator are read when this value is first used,
 * then kept in document order, without duplicates, so that the value may be used any number of
 * times.
 */
public class NodeSetVariant extends Variant {
    private NodeIterator iterator;
    private XNode[] nodes;

    public NodeSetVariant(NodeIterator iterator) {
        this.iterator = iterator;
    }

    /**
     * @param nodes nodes in document order, without duplicates.
     */
    /*package*/ NodeSetVariant(XNode[] nodes) {
        this.nodes = nodes;
    }

    /*package*/ final XNode[] nodes() throws EvalException {
        if (nodes == null) {
            ArrayList<XNode> list = new ArrayList<XNode>();
            XNode node;
            while ((node = iterator.next()) != null) {
                list.add(node);
            }
            nodes = NodeSetExpr.sortUnique(list);
            iterator = null;
        }
        return nodes;
    }

    /**
     * Returns a value whose nodes have all been read.
     */
    public PermanentNodeSetVariant makePermanent() throws EvalException {
        return new PermanentNodeSetVariant(new ArrayNodeIterator(nodes()));
    }

    @Override
    public NodeIterator convertToNodeSet() throws EvalException {
        return new ArrayNodeIterator(nodes());
    }

    public String convertToString() throws EvalException {
        XNode[] list = nodes();
        return (list.length == 0) ? "" : stringValue(list[0]);
    }

    public double convertToNumber() throws EvalException {
        return toNumber(convertToString());
    }

    public boolean convertToBoolean() throws EvalException {
        return nodes().length > 0;
    }
}
