package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.PrefixEntries;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.name.PrefixToNamespace;

/**
 * Helpers which parse and evaluate an XPath expression in one call.
 */
public final class XPathUtil {
    private XPathUtil() {}

    /**
     * Evaluates a node-set expression whose prefixes are those in scope for
     * <code>node</code>, the context node.
     */
    public static XNode[] evalAsNodeSet(String xpath, XNode node)
        throws ParseException, EvalException {
        return evalAsNodeSet(xpath, null, node, null);
    }

    /**
     * Evaluates a node-set expression.
     *
     * @param prefixes the prefixes used in the expression; null means the prefixes in scope
     * for <code>node</code>
     * @param node the context node
     * @param context the context of the variables; may be null
     */
    public static XNode[] evalAsNodeSet(String xpath, PrefixEntry[] prefixes, XNode node,
                                        ExprContext context)
        throws ParseException, EvalException {
        NodeSetExpr expr = ExprParser.parseNodeSetExpr(xpath, prefixMap(prefixes, node));
        return new NodeSetVariant(expr.eval(node, context)).nodes();
    }

    /**
     * Evaluates an expression converted to a string, whose prefixes are those in scope for
     * <code>node</code>, the context node.
     */
    public static String evalAsString(String xpath, XNode node)
        throws ParseException, EvalException {
        return ExprParser.parseStringExpr(xpath, prefixMap(null, node)).eval(node, null);
    }

    /**
     * Evaluates an expression converted to a boolean. Parameters are as for
     * {@link #evalAsNodeSet(String, PrefixEntry[], XNode, ExprContext)}.
     */
    public static boolean evalAsBoolean(String xpath, PrefixEntry[] prefixes, XNode node,
                                        ExprContext context)
        throws ParseException, EvalException {
        return ExprParser.parseBooleanExpr(xpath, prefixMap(prefixes, node)).eval(node,
                                                                                  context);
    }

    private static PrefixToNamespace prefixMap(PrefixEntry[] prefixes, XNode node) {
        return (prefixes == null) ? node.namespacePrefixMap() : new PrefixEntries(prefixes);
    }

    /**
     * Returns the first node of a node-set if it is an element, the element containing it
     * otherwise; null if the node-set is empty, if this node is a document or if the evaluation
     * fails.
     */
    public static Element toElement(NodeIterator nodes) {
        XNode node;
        try {
            node = nodes.next();
        } catch (EvalException e) {
            return null;
        }
        if (node instanceof Element) {
            return (Element) node;
        }
        if (node instanceof Attribute) {
            return ((Attribute) node).element;
        }
        return (node instanceof Node) ? ((Node) node).getParentElement() : null;
    }
}
