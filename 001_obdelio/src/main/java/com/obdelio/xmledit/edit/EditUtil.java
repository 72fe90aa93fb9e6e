package com.obdelio.xmledit.edit;

import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xml.doc.Tree;

/**
 * Checks the ranges of nodes and of text which edit commands work on.
 */
public final class EditUtil
{
    private EditUtil()
    {
    }

    /**
     * The outcome of checkRange.
     */
    public enum RangeStatus
    {
        /** The range is in document order. */
        OK,
        /** The range is valid once its ends are swapped. */
        REVERSED,
        /** The ends do not form a range. */
        INVALID
    }

    /**
     * Checks that first and last are children of parent, and in which order.
     */
    public static RangeStatus checkRange(Tree parent, Node first, Node last)
    {
        if (parent == null || first == null || last == null
            || first.getParent() != parent || last.getParent() != parent) {
            return RangeStatus.INVALID;
        }

        for (Node node = first; node != null; node = node.getNextSibling()) {
            if (node == last) {
                return RangeStatus.OK;
            }
        }
        return RangeStatus.REVERSED;
    }

    /**
     * Returns the children of parent from first to last (in document order,
     * whatever the order of the arguments), null if they do not form a range.
     */
    public static Node[] getRange(Tree parent, Node first, Node last)
    {
        switch (checkRange(parent, first, last)) {
        case INVALID:
            return null;
        case REVERSED:
            {
                Node node = first;
                first = last;
                last = node;
            }
            break;
        default:
            break;
        }

        java.util.ArrayList<Node> list = new java.util.ArrayList<Node>();
        for (Node node = first; ; node = node.getNextSibling()) {
            list.add(node);
            if (node == last) {
                break;
            }
        }
        return list.toArray(new Node[list.size()]);
    }

    /**
     * Checks that text location from:fromOffset comes before (or is at)
     * to:toOffset in the same document.
     *
     * @param matcher a matcher which may be reused; null to allocate one.
     */
    public static RangeStatus checkRange(TextNode from, int fromOffset,
                                         TextNode to, int toOffset,
                                         Traversal.TextNodeMatcher matcher)
    {
        if (from == null || to == null
            || fromOffset < 0 || fromOffset > from.getTextLength()
            || toOffset < 0 || toOffset > to.getTextLength()) {
            return RangeStatus.INVALID;
        }

        if (from == to) {
            return (fromOffset <= toOffset) ? RangeStatus.OK : RangeStatus.REVERSED;
        }

        if (matcher == null) {
            matcher = new Traversal.TextNodeMatcher();
        }
        matcher.searchedNode = to;
        try {
            if (Traversal.traverseAfter(from, matcher) != null) {
                return RangeStatus.OK;
            }
            if (Traversal.traverseBefore(from, matcher) != null) {
                return RangeStatus.REVERSED;
            }
            return RangeStatus.INVALID;
        } finally {
            matcher.searchedNode = null;
        }
    }
}
