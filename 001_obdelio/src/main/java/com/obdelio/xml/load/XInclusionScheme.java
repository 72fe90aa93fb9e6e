package com.obdelio.xml.load;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.InclusionException;
import com.obdelio.xml.doc.Node;

import java.util.List;

/**
 * A way to include nodes of other documents (or of the same one) by the means of directives.
 */
public interface XInclusionScheme
{
    String getSchemeName();

    /**
     * Tells whether directive[0] is a directive of this scheme. directive[1] is the element which
     * directive[0] is mapped to (the same node if mappedToElement). Throws InclusionException if
     * it is a directive of this scheme, but an invalid one.
     */
    boolean detectXInclusion(Node[] directive, boolean mappedToElement,
                             List<LoadError> warnings)
        throws InclusionException;

    /**
     * Returns the nodes which replace directive, each top-level one having the same
     * {@link XInclusion} as its Constants.INCLUSION_PROPERTY; includer loads the documents.
     */
    Node[] include(Element directive, XIncluder includer)
        throws InclusionException;
}
