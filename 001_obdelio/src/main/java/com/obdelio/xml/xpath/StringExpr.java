package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

/**
 * A compiled XPath 1.0 expression whose value is converted to a string. Created by
 * {@link ExprParser}.
 */
public final class StringExpr {
    private final VariantExpr expr;

    /*package*/ StringExpr(VariantExpr expr) {
        this.expr = expr;
    }

    /**
     * Evaluates this expression, <code>node</code> being the context node.
     */
    public String eval(XNode node, ExprContext context) throws EvalException {
        return expr.eval(node, context).convertToString();
    }
}
