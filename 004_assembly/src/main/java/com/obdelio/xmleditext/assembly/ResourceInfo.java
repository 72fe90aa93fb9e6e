/*
 * Locates DocBook resource elements by their xml:id and resolves each one's href into a URL,
 * recording the element, id, trimmed href and URL in a ResourceInfo. Lookups can start from a raw
 * id, from an attribute on an entity element whose value names the id, or from a NodeIterator
 * yielding such an attribute, and all of them end in find(String, Document, ResourceInfo).
 * getTitle then takes a filled-in ResourceInfo, loads the document its URL points to and stores
 * the chosen element's name and title text. getAll and find(URL, Document) instead scan every
 * db:resource that has an href, and createId builds a fresh xml:id for a new resource.
 */
package com.obdelio.xmleditext.assembly;

import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.load.DocumentCache;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.NodeIterator;
import com.obdelio.xml.xpath.XPathUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;

final public class ResourceInfo implements Constants
{
    /**
     * Trimmed xml:id of the resource element; it is set together with href, url and resource only
     * when a lookup succeeds.
     */
    public String id;
    public String href;
    /**
     * Absolute URL obtained from href, resolved through XMLCatalogs against the resource element's
     * base URL.
     */
    public URL url;

    public Element resource;
    /**
     * Filled only by getTitle: the name of the element whose title was taken, which is the
     * referenced document's root or the element its fragment identifies.
     */
    public Name documentName;
    public String documentTitle;

    public ResourceInfo()
    {
    }

    /**
     * Wrapper that returns null where the three-argument form returns false.
     */
    public static ResourceInfo findReferenced(Element entity, Name xrefLinkend)
    {
        ResourceInfo res = new ResourceInfo();

        if(findReferenced(entity, xrefLinkend, res))
            return res;
        else
            return null;
    }

    /**
     * Reads the attribute named xrefLinkend from entity and treats its trimmed value as the xml:id
     * of a resource in entity's own document. An absent, blank or "???" value fails early, as does
     * an element not attached to a document.
     */
    public static boolean findReferenced(Element entity, Name xrefLinkend,
                                         ResourceInfo res)
    {
        String linkend = entity.getAttribute(xrefLinkend);

        if(linkend == null ||
           (linkend = linkend.trim()).length() == 0 ||
           "???".equals(linkend))
            return false;

        Document doc = entity.getDocument();

        if(doc == null)
            return false;

        return find(linkend, doc, res);
    }

    public static ResourceInfo find(String id, // resource/@xml:id
                                    Document doc)
    {
        ResourceInfo res = new ResourceInfo();

        if(find(id, doc, res))
            return res;
        else
            return null;
    }

    /**
     * Fails and leaves res untouched when the id is null, blank or "???", when no element carries
     * that xml:id, when that element is not a resource element, when its href is blank or "???",
     * or when the href cannot be resolved. A MalformedURLException from resolution is swallowed
     * and ends as false.
     */
    public static boolean find(String id, // resource/@xml:id
                               Document doc,
                               ResourceInfo res)
    {
        if(id == null ||
           (id = id.trim()).length() == 0 ||
           "???".equals(id))
            return false;

        Element e = findElementById(doc.getRootElement(), id);

        // Element names are compared by identity with !=, not with equals.
        if(e == null || e.getName() != RESOURCE_ELEM)
            return false;

        String href = e.getAttribute(HREF_ATTR);

        if(href == null ||
           (href = href.trim()).length() == 0 ||
           "???".equals(href))
            return false;

        URL url = null;

        try
        {
            url = XMLCatalogs.resolveURI(href, e.getBaseURL());
        }
        catch(MalformedURLException ex)
        {}

        if(url == null)
            return false;

        res.resource = e;
        res.id = id;
        res.href = href;
        res.url = url;
        return true;
    }

    /**
     * Depth-first, pre-order search that checks docElem itself before its children, so with
     * duplicate xml:ids the first one in document order wins.
     */
    private static Element findElementById(Element docElem, String id)
    {
        if(id.equals(docElem.getAttribute(Name.XML_ID)))
        {
            return docElem;
        }

        for(Node node = docElem.getFirstChild();
            node != null;
            node = node.getNextSibling())
        {
            if(node.getType() == Node.Type.ELEMENT)
            {
                Element e = findElementById((Element) node, id);
                if(e != null)
                    return e;
            }
        }

        return null;
    }

    // --------------------------------------------------------------------
    // Resources
    // --------------------------------------------------------------------

    public static boolean getTitle(ResourceInfo res)
    {
        // Loads the document at res.url, without its fragment, through the shared DocumentCache,
        // and succeeds only if its root is in the DocBook namespace. With a fragment such as
        // "book.xml#ch2", the search narrows to the element whose xml:id is "ch2". The first title
        // in pre-order within that element gives the text, with whitespace compacted and indexterm
        // content left out. An IOException while loading is swallowed and reported as false.
        URL url = res.url;

        if(url == null)
            return false;

        // Save any fragment part aside.

        String fragment = URLUtil.getFragment(url);

        if(fragment != null)
            url = URLUtil.setFragment(url, null);

        Document doc = null;

        try
        {
            doc = DocumentCache.getCache().get(url);
        }
        catch(IOException e)
        {}

        if(doc == null)
            return false;

        Element docElem = doc.getRootElement();

        if(docElem.getNamespace() != Namespace.DOCBOOK)
            return false;

        if(fragment != null)
        {
            docElem = findElementById(docElem, fragment);
            if(docElem == null)
                return false;
        }

        Element e = findElementByName(docElem, TITLE_ELEM);
        if(e == null)
            return false;

        String title = e.getAllText(true, // compactWS
                                    new Name[] {INDEXTERM_ELEM});
        if(title == null)
            return false;

        // Set only once a title has been found, so a false return leaves both fields as they were.
        res.documentName = docElem.getName();
        res.documentTitle = title;
        return true;
    }

    /**
     * Same pre-order walk as findElementById but matching names by identity, so a title nested
     * deep in a subsection is found when no earlier one exists.
     */
    private static Element findElementByName(Element docElem, Name name)
    {
        if(docElem.getName() == name)
            return docElem;

        for(Node node = docElem.getFirstChild();
            node != null;
            node = node.getNextSibling())
        {
            if(node.getType() == Node.Type.ELEMENT)
            {
                Element e = findElementByName((Element) node, name);
                if(e != null)
                    return e;
            }
        }

        return null;
    }

    /**
     * Returns the first resource, in node-set order, whose resolved URL equals url. Resources
     * without a usable xml:id are dropped by parseResource, and XPath errors are swallowed, giving
     * null.
     */
    public static ResourceInfo find(URL url, Document doc)
    {
        XNode[] resources = null;

        try
        {
            resources = XPathUtil.evalAsNodeSet(
                "//db:resource[@href]", DOCBOOK_PREFIXES, doc, null);
        }
        catch(Exception e)
        {}

        if(resources != null)
        {
            for(XNode node : resources)
            {
                ResourceInfo res = parseResource((Element) node);
                if(res != null && res.url.equals(url))
                    return res;
            }
        }

        return null;
    }

    /**
     * Same checks as find(String, Document, ResourceInfo), except that the xml:id is read from the
     * element itself and must be non-blank.
     */
    private static ResourceInfo parseResource(Element resElem)
    {
        String id = resElem.getAttribute(Name.XML_ID);

        if(id == null ||
           (id = id.trim()).length() == 0 ||
           "???".equals(id))
            return null;

        String href = resElem.getAttribute(HREF_ATTR);

        if(href == null ||
           (href = href.trim()).length() == 0 ||
           "???".equals(href))
            return null;

        URL url = null;

        try
        {
            url = XMLCatalogs.resolveURI(href, resElem.getBaseURL());
        }
        catch(MalformedURLException ex)
        {}

        if(url == null)
            return null;

        ResourceInfo res = new ResourceInfo();
        res.resource = resElem;
        res.id = id;
        res.href = href;
        res.url = url;
        return res;
    }

    /**
     * Never returns null: an XPath failure or a document with no resources yields an empty array.
     */
    public static ResourceInfo[] getAll(Document doc)
    {
        XNode[] resources = null;

        try
        {
            resources = XPathUtil.evalAsNodeSet(
                "//db:resource[@href]", DOCBOOK_PREFIXES, doc, null);
        }
        catch(Exception e)
        {}

        ArrayList<ResourceInfo> list = new ArrayList<ResourceInfo>();

        if(resources != null)
        {
            for(XNode node : resources)
            {
                ResourceInfo res = parseResource((Element) node);
                if(res != null)
                    list.add(res);
            }
        }

        ResourceInfo[] result = new ResourceInfo[list.size()];
        list.toArray(result);
        return result;
    }

    /**
     * Starts from the URL's base name with its extension removed and passed through
     * XMLText.checkId, or "id" when there is no base name. If any xml:id attribute already uses
     * it, the suffixes -2 through -101 are tried in turn; for ".../logo.png" with "logo" taken
     * this gives "logo-2", or "logo-3" if that is taken as well. After 100 taken candidates, or
     * when the XPath query fails, baseId is returned unchanged.
     */
    public static String createId(URL url, Document doc)
    {
        // -----
        // Base ID derived from the URL
        // -----

        String base = URLUtil.getBaseName(url);
        String baseId;

        if(base == null)
            baseId = "id";
        else
        {
            baseId = URIComponent.setRawExtension(base, null);
            baseId = XMLText.checkId(baseId);
        }

        // -----
        // Make it unique among existing xml:ids
        // -----

        XNode[] ids = null;

        try
        {
            ids = XPathUtil.evalAsNodeSet("//@xml:id", doc);
        }
        catch(Exception e)
        {}

        if(ids != null)
        {
            HashSet<Object> set = new HashSet<Object>();

            // Collects the data of each xml:id attribute node for the lookups below.
            for(XNode node : ids)
                set.add(node.data());

            if(set.contains(baseId))
            {
                StringBuilder buf = new StringBuilder(baseId);
                buf.append('-');

                int prefixLen = buf.length();

                for(int i = 0; i < 100; ++i)
                {
                    buf.setLength(prefixLen);
                    buf.append(Integer.toString(2 + i));
                    String id = buf.toString();

                    if(!set.contains(id))
                        return id;
                }
            }
        }

        return baseId;
    }

    // --------------------------------------------------------------------

    public static String getResourceURI(NodeIterator iter)
    {
        // Only the first node of iter is examined. An attribute is treated as a link attribute on
        // its element, and the result is the resolved resource URL as text, or "" when the lookup
        // fails. A non-attribute node, an empty iterator or an EvalException gives null.
        XNode node = null;

        try
        {
            node = iter.next();
        }
        catch(EvalException e)
        {}

        if(node != null && node instanceof Attribute)
        {
            Attribute att = (Attribute) node;

            ResourceInfo res = new ResourceInfo();

            if(findReferenced(att.element, att.name, res))
                return res.url.toExternalForm();
            else
                return "";
        }
        else
            return null;
    }
}
