package com.obdelio.xml.save;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.XNode;

/**
 * Selects the nodes of a document which refer to its resources (images, ...), so that the
 * resources can be copied with the document. Stored in Constants.DOCUMENT_RESOURCES_PROPERTY.
 */
public interface ResourceSelector
{
    /**
     * The kind of resource ("image"...), null if unspecified.
     */
    String getResourceKind();

    /**
     * Returns the attributes or text nodes whose values are references to the resources.
     */
    XNode[] selectResource(Document document);
}
