package com.obdelio.xml.xpointer;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Node;

/**
 * A pointer part of an XPointer: one scheme and its data, parsed.
 */
public interface SimpleXPointer
{
    /**
     * Returns the nodes of <code>document</code> addressed by this pointer, null if none.
     *
     * @param context scheme specific; null or of another type gives a default context
     */
    Node[] findNodes(Document document, Object context)
        throws XPointerException;
}
