package com.obdelio.xmleditext.dita;

import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.InclusionException;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.load.SimpleInclusion;
import com.obdelio.xml.xpath.XPathUtil;

import java.net.URL;
import java.util.ArrayList;

/**
 * The element copied into a DITA topic by a conref attribute. The reference is
 * <tt>URL#topicId</tt> or <tt>URL#topicId/elementId</tt>. Saving a document writes back the
 * referencing element.
 */
public final class Conref extends SimpleInclusion
{
    /** The name of the inclusion scheme of DITA conrefs. */
    public static final String SCHEME_NAME = "conref";

    /** A copy of the element having the conref attribute. */
    public final Element directive;

    /** The URL of the referenced document, without fragment. */
    public final URL url;

    /** The fragment of the reference: <tt>topicId</tt> or <tt>topicId/elementId</tt>. */
    public final String fragment;

    public Conref(Element directive, URL url, String fragment)
    {
        this.directive = directive;
        this.url = url;
        this.fragment = fragment;
    }

    public String getSchemeName()
    {
        return SCHEME_NAME;
    }

    public Node[] uninclude(Node firstNode, Node lastNode)
    {
        return new Node[] {directive.copy()};
    }

    public URL getSourceURL(Node node)
    {
        return url;
    }

    /**
     * Returns the element of includedDoc which is referenced by the fragment: the topic having
     * the first id, then, if a second id follows the slash, the descendant of that topic having
     * this id.
     */
    public Node[] getSourceNodes(Document includedDoc, Node firstNode)
        throws InclusionException
    {
        if (fragment == null) {
            throw new InclusionException("conref without a fragment: " + url);
        }

        String topicId = fragment;
        String elementId = null;
        int slash = fragment.indexOf('/');
        if (slash >= 0) {
            topicId = fragment.substring(0, slash);
            elementId = fragment.substring(slash + 1);
        }

        Node topic = findById(includedDoc, "//*[@id='" + topicId + "']");
        Node found = topic;
        if (topic != null && elementId != null) {
            found = findById(topic, ".//*[@id='" + elementId + "']");
        }
        if (found == null) {
            throw new InclusionException("element \"" + fragment + "\" not found in " + url);
        }
        return new Node[] {found};
    }

    private static Node findById(XNode context, String xpath)
        throws InclusionException
    {
        try {
            XNode[] nodes = XPathUtil.evalAsNodeSet(xpath, null, context, null);
            return (nodes.length == 0)? null : (Element) nodes[0];
        } catch (Exception e) {
            throw new InclusionException(e.getMessage());
        }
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
        return "conref=" + url + ((fragment == null)? "" : "#" + fragment);
    }
}
