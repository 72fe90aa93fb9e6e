/*
 * Evaluates a parsed xpointer() expression against a document. The expression and its optional
 * source text are fixed at construction, and the text is used only by toString. findNodes runs the
 * expression with the caller's ExprContext or a fresh default one and collects the nodes it
 * yields. It fails with XPointerException on an evaluation error or on the first document,
 * attribute or document type declaration node, and returns null when nothing is found.
 */
package com.obdelio.xml.xpointer;

import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprContext;
import com.obdelio.xml.xpath.ExprContextImpl;
import com.obdelio.xml.xpath.NodeIterator;
import com.obdelio.xml.xpath.NodeSetExpr;

import java.util.ArrayList;

public final class XPointerXPointer implements SimpleXPointer
{
    public final NodeSetExpr nodeSetExpr;
    public final String stringForm;

    public XPointerXPointer(NodeSetExpr nodeSetExpr)
    {
        this(nodeSetExpr, null);
    }
    
    public XPointerXPointer(NodeSetExpr nodeSetExpr, String s)
    {
        this.nodeSetExpr = nodeSetExpr;
        this.stringForm = s;
    }

    public String toString()
    {
        StringBuilder b = new StringBuilder();
        b.append("xpointer(");
        if (stringForm != null) {
            b.append(stringForm);
        } else {
            // No string form was given at construction.
            b.append("???");
        }
        b.append(')');
        return b.toString();
    }
    
    public Node[] findNodes(Document document, Object context)
        throws XPointerException
    {
        ExprContext exprContext;
        
        // Any context object that is not an ExprContext is ignored.
        if ((context != null) && context instanceof ExprContext) {
            exprContext = (ExprContext) context;
        } else {
            exprContext = new ExprContextImpl();
        }

        ArrayList<Node> result = new ArrayList<Node>();
        String reason = null;

        try {
            NodeIterator nodeIter = nodeSetExpr.eval(document, exprContext);

            // The iterator signals its end by returning null.
            for (;;) {
                XNode xnode = nodeIter.next();
                if (xnode == null) {
                    break;
                }
                
                // The break inside the switch only leaves the switch; matched nodes continue the
                // loop, while a refused type falls through to the break after the switch, ending
                // the loop with reason set.
                switch (xnode.type()) {
                case DOCUMENT_TYPE_DECLARATION:
                case ATTRIBUTE:
                case DOCUMENT:
                    reason = Msg.msg("cannotAddress", xnode.type().toString());
                    break;
                default:
                    result.add((Node) xnode);
                    continue;
                }
                
                break;
            }
        } catch (EvalException ex) {
            reason = ThrowableUtil.reason(ex);
        }

        // Any failure discards the nodes already collected.
        if (reason != null) {
            throw new XPointerException(reason);
        }
        
        int n = result.size();
        // An empty result gives null rather than an empty array.
        if (n == 0) {
            return null;
        }

        Node[] nodes = new Node[n];
        result.toArray(nodes);
        return nodes;
    }
}
