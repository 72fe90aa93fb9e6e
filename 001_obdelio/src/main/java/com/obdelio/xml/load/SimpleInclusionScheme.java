package com.obdelio.xml.load;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Node;

import java.util.Map;

/**
 * A scheme which includes ranges of sibling nodes of other documents.
 */
public abstract class SimpleInclusionScheme implements XInclusionScheme
{
    /**
     * Returns what doc offers for inclusion.
     */
    public abstract Includable[] listIncludables(Document doc);

    /**
     * Tells whether the nodes firstNode to lastNode, of a document having a source URL, may be
     * included by the means of this scheme; if holder is not null, its first slot receives the
     * inclusion. absolute asks for an absolute reference; baseURL, when not null, is the URL the
     * reference is relative to.
     */
    public abstract boolean createSimpleInclusion(Node firstNode, Node lastNode,
                                                  boolean absolute,
                                                  java.net.URL baseURL,
                                                  Map<Object, Object> options,
                                                  SimpleInclusion[] holder);
}
