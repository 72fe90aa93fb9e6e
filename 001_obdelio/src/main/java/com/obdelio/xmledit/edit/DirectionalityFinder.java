package com.obdelio.xmledit.edit;

import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;

/**
 * Directionality is an int whose values this interface does not define. Callers and
 * implementations must agree on them.
 */
public interface DirectionalityFinder 
{
    /**
     * Returns <code>true</code> if <code>attrName</code> specifies the 
     * directionality of text.
     */
    boolean isDirectionalityAttribute(Name attrName);

    /**
     * Returns the directionality which applies to <code>node</code>.
     */
    int findDirectionality(Node node, int defaultDirectionality);
}
