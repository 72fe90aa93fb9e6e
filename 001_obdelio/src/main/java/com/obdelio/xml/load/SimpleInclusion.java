package com.obdelio.xml.load;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.InclusionException;
import com.obdelio.xml.doc.Node;

import java.net.URL;

/**
 * An inclusion of a range of sibling nodes taken as is from another document.
 */
public abstract class SimpleInclusion extends XInclusion
{
    /**
     * Returns the URL of the document included nodes come from; node is the first of them.
     */
    public abstract URL getSourceURL(Node node);

    /**
     * Returns the nodes of includedDoc that the included nodes starting at firstNode copy.
     */
    public abstract Node[] getSourceNodes(Document includedDoc, Node firstNode)
        throws InclusionException;

    /**
     * Returns copies of the nodes firstNode to lastNode of the including document, free of
     * inclusion properties, as they stand in the included document.
     */
    public abstract Node[] copySourceNodes(Node firstNode, Node lastNode);
}
