package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

/**
 * A pattern, as found in the <code>match</code> attribute of an XSLT template.
 */
public abstract class Pattern {
    /**
     * Returns true if <code>node</code> matches this pattern.
     */
    public abstract boolean matches(XNode node, ExprContext context) throws EvalException;
}
