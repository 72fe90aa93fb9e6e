/*
 * Adapts an XPath to ResourceSelector: the resource kind is returned as given to the constructor,
 * and selecting resources is the XPath's own selection on the document.
 */
package com.obdelio.xml.save;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.sxpath.XPath;

/**
 * A {@link ResourceSelector} which is an XPath.
 */
public final class ResourceXPath implements ResourceSelector
{
    public final String kind;
    public final XPath xpath;

    public ResourceXPath(String kind, XPath xpath)
    {
        this.kind = kind;
        this.xpath = xpath;
    }

    public String getResourceKind()
    {
        return kind;
    }

    public XNode[] selectResource(Document document)
    {
        return xpath.select(document);
    }
}
