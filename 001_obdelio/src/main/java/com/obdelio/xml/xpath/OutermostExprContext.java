package com.obdelio.xml.xpath;

/**
 * The context of expressions evaluated on their own, outside any script or style sheet: it
 * defines no variables unless some are set, and keeps its <code>id()</code> tables until
 * {@link #reset}.
 */
public class OutermostExprContext extends ExprContextImpl {
    public OutermostExprContext() {
    }
}
