package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

/**
 * An XSLT 1.0 pattern: one or more location path patterns separated by <code>|</code>. A node
 * matches a location path pattern if it belongs to the node-set selected by the path from one
 * of its ancestors or from itself. Created by {@link ExprParser#parsePattern}.
 */
public final class PathPattern extends Pattern {
    private final NodeSetExpr.Path[] alternatives;

    /**
     * @param alternatives paths whose steps use the child or attribute axis, or are
     * <code>descendant-or-self::node()</code>; a path may start with <code>id(...)</code>.
     */
    /*package*/ PathPattern(NodeSetExpr.Path[] alternatives) {
        this.alternatives = alternatives;
    }

    public boolean matches(XNode node, ExprContext context) throws EvalException {
        if (node == null) {
            return false;
        }
        if (context == null) {
            context = new ExprContextImpl();
        }
        for (NodeSetExpr.Path path : alternatives) {
            if (matches(path, path.steps.length - 1, node, context)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if <code>node</code> may be selected by the steps of <code>path</code> up to
     * <code>last</code> included, matching the steps from right to left.
     */
    private static boolean matches(NodeSetExpr.Path path, int last, XNode node,
                                   ExprContext context) throws EvalException {
        if (last < 0) {
            if (path.absolute) {
                return node.parent() == null;
            }
            if (path.start != null) {
                return contains(path.start.evalNodes(VariantExpr.Focus.of(node, context)),
                                node);
            }
            return true;
        }

        NodeSetExpr.Step step = path.steps[last];
        if (step.axis == NodeSetExpr.DESCENDANT_OR_SELF) {
            for (XNode x = node; x != null; x = x.parent()) {
                if (matches(path, last - 1, x, context)) {
                    return true;
                }
            }
            return false;
        }

        XNode parent = node.parent();
        if (parent == null ||
            (node.type() == XNode.Type.ATTRIBUTE) != (step.axis == NodeSetExpr.ATTRIBUTE) ||
            !step.test.matches(node)) {
            return false;
        }
        if (step.predicates.length > 0 &&
            !contains(step.eval(new XNode[] { parent }, context), node)) {
            return false;
        }
        return matches(path, last - 1, parent, context);
    }

    private static boolean contains(XNode[] nodes, XNode node) {
        for (XNode n : nodes) {
            if (n.equals(node)) {
                return true;
            }
        }
        return false;
    }
}
