package com.obdelio.xml.xed;

import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.Variant;

/**
 * What a script's expression context gives the Java commands a script calls: the global
 * variables, those the caller set before running the script and those the script sets.
 */
public interface ScriptingSupport
{
    /**
     * Returns the value of global variable name; null if it is not defined.
     */
    Variant getGlobalVariable(Name name, XNode contextNode)
        throws EvalException;

    /**
     * Defines global variable name; a null value removes it.
     */
    void setGlobalVariable(Name name, Variant value);
}
