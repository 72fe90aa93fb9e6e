package com.obdelio.xml.xinclude;

import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.InclusionException;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.load.SimpleInclusion;

import java.net.URL;
import java.util.ArrayList;

/**
 * The nodes included by an xi:include element. Saving a document writes back the xi:include.
 */
public final class XInclude extends SimpleInclusion
{
    /** A copy of the xi:include element. */
    public final Element directive;

    /** The URL of the included document, without fragment. */
    public final URL url;

    /** The xpointer attribute of the directive; null if it has none. */
    public final String xpointer;

    /** "xml" or "text". */
    public final String parse;

    public XInclude(Element directive, URL url, String xpointer, String parse)
    {
        this.directive = directive;
        this.url = url;
        this.xpointer = xpointer;
        this.parse = parse;
    }

    public String getSchemeName()
    {
        return XIncludeScheme.SCHEME_NAME;
    }

    public Node[] uninclude(Node firstNode, Node lastNode)
    {
        return new Node[] {directive.copy()};
    }

    /**
     * True if xpointer is absent, an ID or an element() pointer.
     */
    public boolean hasSimpleXPointer()
    {
        return xpointer == null || XIncludeScheme.isSimpleXPointer(xpointer);
    }

    public URL getSourceURL(Node node)
    {
        return url;
    }

    public Node[] getSourceNodes(Document includedDoc, Node firstNode)
        throws InclusionException
    {
        if (!"xml".equals(parse)) {
            return null;
        }
        return XIncludeScheme.select(includedDoc, xpointer);
    }

    public Node[] copySourceNodes(Node firstNode, Node lastNode)
    {
        ArrayList<Node> list = new ArrayList<Node>();
        for (Node node = firstNode; ; node = node.getNextSibling()) {
            Node copy = node.copy();
            copy.removeProperty(Constants.INCLUSION_PROPERTY);
            copy.removeProperty(Constants.SOURCE_URL_PROPERTY);
            copy.removeProperty(Constants.READ_ONLY_PROPERTY);
            list.add(copy);
            if (node == lastNode) {
                break;
            }
        }
        return list.toArray(new Node[list.size()]);
    }

    public String toString()
    {
        return "xi:include href=" + url + ((xpointer == null) ? "" : " xpointer=" + xpointer);
    }
}
