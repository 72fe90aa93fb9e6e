/*
 * Evaluates compiled node-set expressions over the XNode tree. A Path starts from the root, from
 * the nodes of its start expression, or from the context node, and passes the node array through
 * each Step in turn. A Step walks its axis from every input node through a NodeTest, filters the
 * result with its predicates and restores document order. Union and Filter combine or narrow the
 * node arrays of other expressions, and sortUnique is the shared routine that puts nodes in
 * document order and drops duplicates.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Namespace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;

/**
 * A compiled XPath 1.0 expression whose value is a node-set. Created by {@link ExprParser}.
 * <p>This class also holds the location paths, their steps along the 13 axes and the node
 * tests. The document model having no namespace nodes, the <code>namespace</code> axis is always
 * empty; document type declarations are not part of the XPath data model and are never selected.
 */
public final class NodeSetExpr {
    private final VariantExpr expr;

    /*package*/ NodeSetExpr(VariantExpr expr) {
        this.expr = expr;
    }

    /**
     * Evaluates this expression, <code>node</code> being the context node, and returns the
     * selected nodes in document order.
     *
     * @exception EvalException if the value of the expression is not a node-set or if the
     * evaluation fails
     */
    public NodeIterator eval(XNode node, ExprContext context) throws EvalException {
        // The node array is handed to ArrayNodeIterator as it is; the expression itself has
        // already put the nodes in order.
        return new ArrayNodeIterator(expr.evalNodes(VariantExpr.Focus.of(node, context)));
    }

    // -----------------------------------------------------------------------
    // Axes
    // -----------------------------------------------------------------------

    /*package*/ static final String[] AXIS_NAMES = {
        "ancestor", "ancestor-or-self", "attribute", "child", "descendant",
        "descendant-or-self", "following", "following-sibling", "namespace", "parent",
        "preceding", "preceding-sibling", "self"
    };

    /*package*/ static final int ANCESTOR = 0, ANCESTOR_OR_SELF = 1, ATTRIBUTE = 2, CHILD = 3,
        DESCENDANT = 4, DESCENDANT_OR_SELF = 5, FOLLOWING = 6, FOLLOWING_SIBLING = 7,
        NAMESPACE = 8, PARENT = 9, PRECEDING = 10, PRECEDING_SIBLING = 11, SELF = 12;

    /**
     * axis() lists the nodes of these four axes nearest first, which is the order that predicate
     * positions use; Step.eval turns that back into document order.
     */
    private static boolean isReverse(int axis) {
        return axis == ANCESTOR || axis == ANCESTOR_OR_SELF || axis == PRECEDING ||
            axis == PRECEDING_SIBLING;
    }

    /**
     * Adds to <code>out</code>, in the order of the axis, the nodes of the axis which pass the
     * test.
     */
    private static void axis(int axis, XNode node, NodeTest test, List<XNode> out) {
        // For an attribute, the sibling axes are empty, and following and preceding start from its
        // owner element.
        boolean attribute = (node.type() == XNode.Type.ATTRIBUTE);
        switch (axis) {
        case SELF:
            test.add(node, out);
            break;
        case CHILD:
            for (XNode child = node.firstChild(); child != null; child = child.following()) {
                test.add(child, out);
            }
            break;
        case DESCENDANT_OR_SELF:
            test.add(node, out);
            descendants(node, test, out);
            break;
        case DESCENDANT:
            descendants(node, test, out);
            break;
        case PARENT:
            if (node.parent() != null) {
                test.add(node.parent(), out);
            }
            break;
        case ANCESTOR_OR_SELF:
            // ancestor-or-self adds the node itself and then shares the ancestor loop, giving
            // self, parent, grandparent and so on up to the root.
            test.add(node, out);
            // Falls through.
        case ANCESTOR:
            for (XNode p = node.parent(); p != null; p = p.parent()) {
                test.add(p, out);
            }
            break;
        case FOLLOWING_SIBLING:
            if (!attribute) {
                for (XNode s = node.following(); s != null; s = s.following()) {
                    test.add(s, out);
                }
            }
            break;
        case PRECEDING_SIBLING:
            if (!attribute) {
                for (XNode s = node.preceding(); s != null; s = s.preceding()) {
                    test.add(s, out);
                }
            }
            break;
        case FOLLOWING:
            // For an attribute of element e, following starts with e's descendants and then
            // continues as for e.
            if (attribute) {
                // The children of the owner element follow its attributes.
                node = node.parent();
                descendants(node, test, out);
            }
            // For the node and each ancestor in turn, every later sibling is added followed by its
            // subtree. This lists the following axis in document order and never includes an
            // ancestor.
            for (XNode x = node; x != null; x = x.parent()) {
                for (XNode s = x.following(); s != null; s = s.following()) {
                    test.add(s, out);
                    descendants(s, test, out);
                }
            }
            break;
        case PRECEDING:
            // Mirrors following: for the node (or an attribute's owner) and each ancestor, earlier
            // siblings are visited from nearest to farthest, each subtree bottom-up. The nodes
            // therefore come in reverse document order, and ancestors are left out.
            for (XNode x = attribute ? node.parent() : node; x != null; x = x.parent()) {
                for (XNode s = x.preceding(); s != null; s = s.preceding()) {
                    reverseSubtree(s, test, out);
                }
            }
            break;
        case ATTRIBUTE:
            // Only elements have attributes; a null from attributes() counts as none.
            if (node.type() == XNode.Type.ELEMENT) {
                Iterator<XNode> iter = node.attributes();
                while (iter != null && iter.hasNext()) {
                    test.add(iter.next(), out);
                }
            }
            break;
        // The model has no namespace nodes, so nothing is added.
        default: // NAMESPACE
            break;
        }
    }

    /**
     * Preorder: each child comes before its own descendants, which gives document order.
     */
    private static void descendants(XNode node, NodeTest test, List<XNode> out) {
        for (XNode child = node.firstChild(); child != null; child = child.following()) {
            test.add(child, out);
            descendants(child, test, out);
        }
    }

    /**
     * Adds the nodes of a subtree in reverse document order.
     */
    private static void reverseSubtree(XNode node, NodeTest test, List<XNode> out) {
        // Children run from last to first, and each subtree comes before its root, which is
        // exactly reverse document order: for x with children y and z, this yields z's subtree,
        // then y's subtree, then x.
        for (XNode child = node.lastChild(); child != null; child = child.preceding()) {
            reverseSubtree(child, test, out);
        }
        test.add(node, out);
    }

    /**
     * Returns the root of the tree containing a node: its document, if it has one.
     */
    /*package*/ static XNode root(XNode node) {
        for (XNode parent = node.parent(); parent != null; parent = parent.parent()) {
            node = parent;
        }
        return node;
    }

    // -----------------------------------------------------------------------
    // Node-sets
    // -----------------------------------------------------------------------

    /**
     * Returns the nodes of a list in document order, without duplicates.
     */
    /*package*/ static XNode[] sortUnique(List<XNode> list) {
        XNode[] nodes = list.toArray(new XNode[list.size()]);
        if (nodes.length <= 1) {
            return nodes;
        }

        Comparator<XNode> order;
        // Short arrays use XNode's own compareTo. From 16 nodes on, the tree holding nodes[0] is
        // numbered in preorder once, so each comparison costs two map lookups.
        if (nodes.length < 16) {
            order = Comparator.naturalOrder();
        } else {
            // Numbering the nodes of the tree once is faster than comparing them one by one.
            final IdentityHashMap<XNode, Integer> index = new IdentityHashMap<XNode, Integer>();
            number(root(nodes[0]), index);
            order = new Comparator<XNode>() {
                public int compare(XNode a, XNode b) {
                    boolean attributeA = (a.type() == XNode.Type.ATTRIBUTE);
                    boolean attributeB = (b.type() == XNode.Type.ATTRIBUTE);
                    // number() follows children only, so attributes have no number and take their
                    // owner's number. Nodes outside the numbered tree have no number and are
                    // compared with compareTo.
                    Integer i = index.get(attributeA ? a.parent() : a);
                    Integer j = index.get(attributeB ? b.parent() : b);
                    if (i == null || j == null) {
                        return a.compareTo(b);
                    }
                    if (!i.equals(j)) {
                        return (i < j) ? -1 : 1;
                    }
                    // Same number means the same node or its attributes. Two attributes of one
                    // element are ordered by name, and a result of 0 is left only for the same
                    // node or the same attribute.
                    if (attributeA && attributeB) {
                        return a.name().compareTo(b.name());
                    }
                    // An element comes before its attributes.
                    return attributeA ? 1 : (attributeB ? -1 : 0);
                }
            };
        }

        Arrays.sort(nodes, order);
        // Drops duplicates in one pass over the sorted array, keeping the first of each run that
        // compares equal: [a, a, b] leaves count 2, and a copy of length 2 is returned. The sorted
        // array itself is returned when nothing was dropped.
        int count = 1;
        for (int i = 1; i < nodes.length; ++i) {
            if (order.compare(nodes[count-1], nodes[i]) != 0) {
                nodes[count++] = nodes[i];
            }
        }
        return (count == nodes.length) ? nodes : Arrays.copyOf(nodes, count);
    }

    private static void number(XNode node, IdentityHashMap<XNode, Integer> index) {
        // Each node gets the current map size as its number, so the numbering is preorder,
        // starting from 0 at the root.
        index.put(node, index.size());
        for (XNode child = node.firstChild(); child != null; child = child.following()) {
            number(child, index);
        }
    }

    /**
     * Keeps the nodes for which a predicate is true, the position of a node being its index in
     * <code>nodes</code> plus 1.
     */
    private static List<XNode> filter(VariantExpr predicate, List<XNode> nodes,
                                      ExprContext context) throws EvalException {
        ArrayList<XNode> kept = new ArrayList<XNode>();
        int size = nodes.size();
        for (int i = 0; i < size; ++i) {
            XNode node = nodes.get(i);
            // A fresh Focus gives the predicate the node, its 1-based position and the list size.
            Variant value = predicate.eval(new VariantExpr.Focus(node, i + 1, size, context));
            // A number result is a position test, so [2] keeps only the node at index 1. Any other
            // result is converted to boolean.
            if ((value instanceof NumberVariant) ?
                value.convertToNumber() == i + 1 : value.convertToBoolean()) {
                kept.add(node);
            }
        }
        return kept;
    }

    // -----------------------------------------------------------------------
    // Node tests, steps, paths
    // -----------------------------------------------------------------------

    /*package*/ static final class NodeTest {
        /**
         * NODE to PI equal the indexes in TYPE_NAMES, which ExprParser relies on to map a
         * node-type test name to its kind. NAME is for name tests.
         */
        public static final int NODE = 0, TEXT = 1, COMMENT = 2, PI = 3, NAME = 4;
        public static final String[] TYPE_NAMES = {
            "node", "text", "comment", "processing-instruction"
        };

        private final int kind;
        private final XNode.Type principalType;
        private final Namespace namespace; // null: any
        private final String localName;    // null: any; for PI, the target

        public NodeTest(int kind, int axis, Namespace namespace, String localName) {
            this.kind = kind;
            // The principal type decides what a name test matches: attributes on the attribute
            // axis, elements on other axes, and null on the namespace axis.
            this.principalType = (axis == ATTRIBUTE) ? XNode.Type.ATTRIBUTE :
                ((axis == NAMESPACE) ? null : XNode.Type.ELEMENT);
            this.namespace = namespace;
            this.localName = localName;
        }

        public boolean isAnyNode() {
            return kind == NODE;
        }

        public void add(XNode node, List<XNode> out) {
            if (matches(node)) {
                out.add(node);
            }
        }

        public boolean matches(XNode node) {
            XNode.Type type = node.type();
            switch (kind) {
            case NODE:
                // node() matches every kind except document type declarations, which lie outside
                // the XPath data model.
                return type != XNode.Type.DOCUMENT_TYPE_DECLARATION;
            case TEXT:
                return type == XNode.Type.TEXT;
            case COMMENT:
                return type == XNode.Type.COMMENT;
            case PI:
                return type == XNode.Type.PROCESSING_INSTRUCTION &&
                    (localName == null || localName.equals(node.name().localPart));
            default:
                // Name test: the namespace is compared by reference, and a null namespace or local
                // name matches any, so 'p:*' matches every principal node in p's namespace.
                return type == principalType &&
                    (namespace == null || namespace == node.name().namespace) &&
                    (localName == null || localName.equals(node.name().localPart));
            }
        }
    }

    /*package*/ static final class Step {
        public final int axis;
        public final NodeTest test;
        public final VariantExpr[] predicates;

        public Step(int axis, NodeTest test, VariantExpr[] predicates) {
            this.axis = axis;
            this.test = test;
            this.predicates = predicates;
        }

        /**
         * Runs the axis from each input node separately, so predicates see positions within that
         * node's own axis, and then merges the results.
         */
        public XNode[] eval(XNode[] input, ExprContext context) throws EvalException {
            ArrayList<XNode> result = new ArrayList<XNode>();
            for (XNode node : input) {
                List<XNode> selected = new ArrayList<XNode>();
                axis(axis, node, test, selected);
                for (VariantExpr predicate : predicates) {
                    // Predicates apply one after another, each renumbering the survivors of the
                    // previous one from 1.
                    selected = filter(predicate, selected, context);
                }
                result.addAll(selected);
            }

            // With several inputs, the per-node results can overlap or interleave, so they are
            // sorted and deduplicated. Attribute results are sorted too, which puts them in the
            // order that sortUnique defines.
            if (input.length > 1 || axis == ATTRIBUTE) {
                return sortUnique(result);
            }
            // A single input gives no duplicates, and a forward axis is already in document order.
            // A reverse axis was listed nearest first for the predicates and is flipped here:
            // ancestor of c in /a/b/c gives b, a, root and becomes root, a, b.
            if (isReverse(axis)) {
                Collections.reverse(result);
            }
            return result.toArray(new XNode[result.size()]);
        }
    }

    /**
     * A location path, absolute or relative, or a filter expression followed by steps.
     */
    /*package*/ static final class Path extends VariantExpr {
        public final boolean absolute;
        public final VariantExpr start; // null: the context node or the root
        public final Step[] steps;

        public Path(boolean absolute, VariantExpr start, Step[] steps) {
            this.absolute = absolute;
            this.start = start;
            this.steps = steps;
        }

        boolean canBeNodeSet() {
            return true;
        }

        Variant eval(Focus focus) throws EvalException {
            XNode[] nodes;
            if (absolute) {
                // For a detached context node, root() returns its top-most ancestor rather than a
                // document.
                nodes = new XNode[] { root(focus.node) };
            } else if (start != null) {
                nodes = start.evalNodes(focus);
            } else {
                nodes = new XNode[] { focus.node };
            }
            // Each step's output array is the next step's input: '/a/b' goes from the root to its
            // children named a and then to their children named b.
            for (Step step : steps) {
                nodes = step.eval(nodes, focus.context);
            }
            return new NodeSetVariant(nodes);
        }
    }

    /*package*/ static final class Union extends VariantExpr {
        public final VariantExpr left;
        public final VariantExpr right;

        public Union(VariantExpr left, VariantExpr right) {
            this.left = left;
            this.right = right;
        }

        boolean canBeNodeSet() {
            return true;
        }

        Variant eval(Focus focus) throws EvalException {
            ArrayList<XNode> list = new ArrayList<XNode>();
            // The left and right results are concatenated; sortUnique restores document order and
            // removes nodes selected by both sides.
            Collections.addAll(list, left.evalNodes(focus));
            Collections.addAll(list, right.evalNodes(focus));
            return new NodeSetVariant(sortUnique(list));
        }
    }

    /**
     * A primary expression followed by predicates; positions are in document order.
     */
    /*package*/ static final class Filter extends VariantExpr {
        private final VariantExpr primary;
        private final VariantExpr[] predicates;

        public Filter(VariantExpr primary, VariantExpr[] predicates) {
            this.primary = primary;
            this.predicates = predicates;
        }

        boolean canBeNodeSet() {
            return true;
        }

        Variant eval(Focus focus) throws EvalException {
            // Arrays.asList gives a fixed-size view, but filter only reads it and builds a new
            // list, so the primary's array is left as it was.
            List<XNode> nodes = Arrays.asList(primary.evalNodes(focus));
            for (VariantExpr predicate : predicates) {
                nodes = filter(predicate, nodes, focus.context);
            }
            return new NodeSetVariant(nodes.toArray(new XNode[nodes.size()]));
        }
    }
}
