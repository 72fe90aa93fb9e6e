package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;

/**
 * The context in which XPath expressions are evaluated: it gives the values of the variables
 * which are referenced by the expressions.
 */
public interface ExprContext {
    /**
     * Returns the value of variable <code>name</code>, or null if this variable is not defined.
     *
     * @param name the name of the variable.
     * @param contextNode the context node of the expression referencing the variable, may be
     * null.
     */
    Variant getGlobalVariable(Name name, XNode contextNode) throws EvalException;
}
