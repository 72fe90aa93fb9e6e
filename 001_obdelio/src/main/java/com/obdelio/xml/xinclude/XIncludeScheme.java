/*
 * Implements XInclude as an inclusion scheme. detectXInclusion recognizes and checks xi:include
 * elements, and include loads the nodes through doInclude, falling back to the content of an
 * xi:fallback child when that throws. Both paths go through mark, which links every node to an
 * XInclude record, makes it read-only and sets its source URL when known. select resolves
 * xpointers, which may be bare IDs or element() child sequences, through findById and
 * elementScheme. In the other direction, listIncludables offers a document's root and its elements
 * with IDs, and createSimpleInclusion builds an xi:include directive pointing at one element by ID
 * or by an element() pointer from elementXPointer.
 */
package com.obdelio.xml.xinclude;

import com.obdelio.util.FileUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.InclusionException;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.load.Includable;
import com.obdelio.xml.load.LoadError;
import com.obdelio.xml.load.SimpleInclusion;
import com.obdelio.xml.load.SimpleInclusionScheme;
import com.obdelio.xml.load.XIncluder;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.resolve.XMLCatalogs;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * W3C XInclude: xi:include elements include a document, the elements an XPointer selects in it,
 * or its text. The XPointers are IDs and element() pointers.
 */
public class XIncludeScheme extends SimpleInclusionScheme
{
    public static final String SCHEME_NAME = "XInclude";

    /**
     * The XInclude namespace is taken from the xi:include name, so xi:fallback is matched in that
     * same namespace.
     */
    public static final Namespace NAMESPACE = Name.XI_INCLUDE.namespace;
    public static final Name FALLBACK = Name.get(NAMESPACE, "fallback");

    /**
     * The attributes of xi:include are looked up by unprefixed names with no namespace.
     */
    private static final Name HREF = Name.get("href");
    private static final Name PARSE = Name.get("parse");
    private static final Name XPOINTER = Name.get("xpointer");
    private static final Name ENCODING = Name.get("encoding");

    /**
     * The keys of the options passed to {@link #createSimpleInclusion}.
     */
    public enum Option
    {
        /** Boolean: other XPointers than IDs and element() may be created. */
        ALLOW_ADVANCED_XPOINTER,
        /** Boolean: the included element may be included several times in a document. */
        SUPPORT_MULTIPLE_INSTANCES
    }

    /**
     * Only stored and returned by this class; null means no attribute is copied.
     */
    private Name[] copiedAttributesWhenMultipleInstances = null;

    public XIncludeScheme()
    {
    }

    public String getSchemeName()
    {
        return SCHEME_NAME;
    }

    /**
     * The attributes of the xi:include copied to the included element when it may be included
     * several times. Null if none.
     */
    public Name[] getCopiedAttributesWhenMultipleInstances()
    {
        return copiedAttributesWhenMultipleInstances;
    }

    public void setCopiedAttributesWhenMultipleInstances(Name[] names)
    {
        copiedAttributesWhenMultipleInstances = names;
    }

    public boolean detectXInclusion(Node[] directive, boolean mappedToElement,
                                    List<LoadError> warnings)
        throws InclusionException
    {
        // Only the first node of directive is examined; it must be an element whose name is the
        // same Name object as Name.XI_INCLUDE.
        Node node = directive[0];
        if (node.getType() != Node.Type.ELEMENT ||
            ((Element) node).getName() != Name.XI_INCLUDE) {
            return false;
        }

        Element element = (Element) node;
        String parse = element.getAttribute(PARSE);
        // A bad parse value is reported as soon as the directive is detected; an absent value
        // stands for xml.
        if (parse != null && !"xml".equals(parse) && !"text".equals(parse)) {
            throw new InclusionException(Msg.msg("badParse", parse));
        }
        // One of href and xpointer is enough: with an xpointer alone, doInclude selects in the
        // directive's own base URL.
        if (element.getAttribute(HREF) == null && element.getAttribute(XPOINTER) == null) {
            throw new InclusionException(Msg.msg("noHref"));
        }
        return true;
    }

    public Node[] include(Element directive, XIncluder includer)
        throws InclusionException
    {
        try {
            return doInclude(directive, includer);
        } catch (InclusionException e) {
            // Only an InclusionException triggers the fallback; if several xi:fallback children
            // exist the last one is used, and without one the original error is rethrown.
            Element fallback = null;
            for (Node child = directive.getFirstChild(); child != null;
                 child = child.getNextSibling()) {
                if (child.getType() == Node.Type.ELEMENT &&
                    ((Element) child).getName() == FALLBACK) {
                    fallback = (Element) child;
                }
            }
            if (fallback == null) {
                throw e;
            }

            // The fallback's children are copied and marked as XML with no URL and no xpointer.
            ArrayList<Node> nodes = new ArrayList<Node>();
            for (Node child = fallback.getFirstChild(); child != null;
                 child = child.getNextSibling()) {
                nodes.add(child.copy());
            }
            return mark(nodes, directive, null, null, "xml");
        }
    }

    private Node[] doInclude(Element directive, XIncluder includer)
        throws InclusionException
    {
        String href = directive.getAttribute(HREF);
        String xpointer = directive.getAttribute(XPOINTER);
        String parse = directive.getAttribute(PARSE);
        if (parse == null) {
            parse = "xml";
        }

        URL url;
        try {
            URL base = directive.getBaseURL();
            // A missing or empty href means the directive's base URL; otherwise href is resolved
            // through the XML catalogs against that base.
            url = (href == null || href.length() == 0) ? base :
                XMLCatalogs.resolveURI(href, base);
        } catch (IOException e) {
            throw new InclusionException(ThrowableUtil.reason(e), e);
        }
        // url is null when there is no href and the directive has no base URL.
        if (url == null) {
            throw new InclusionException(Msg.msg("noHref"));
        }

        ArrayList<Node> nodes = new ArrayList<Node>();
        if ("text".equals(parse)) {
            String encoding = directive.getAttribute(ENCODING);
            try {
                // Text inclusion reads the whole resource into one text node, decoded with the
                // encoding attribute or UTF-8; the stream is closed even if reading fails.
                InputStream in = URLUtil.openStreamUseCache(url);
                try {
                    nodes.add(new Text(FileUtil.loadString(in,
                        (encoding == null) ? "UTF-8" : encoding)));
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                throw new InclusionException(
                    Msg.msg("cannotInclude", URLUtil.toLabel(url), ThrowableUtil.reason(e)), e);
            }
        } else {
            // XML inclusion adds copies of the selected nodes, so the loaded document is not
            // changed.
            Document doc = includer.loadDocument(url);
            for (Node node : select(doc, xpointer)) {
                nodes.add(node.copy());
            }
        }

        return mark(nodes, directive, url, xpointer, parse);
    }

    private static Node[] mark(List<Node> nodes, Element directive, URL url, String xpointer,
                               String parse)
    {
        // The stored directive is a copy without the inclusion property, so it does not carry the
        // directive's own inclusion record.
        Element copy = (Element) directive.copy();
        copy.removeProperty(Constants.INCLUSION_PROPERTY);
        XInclude inclusion = new XInclude(copy, url, xpointer, parse);
        // All nodes share one XInclude; each is made read-only and gets a source URL only when one
        // is known, which excludes fallback content.
        for (Node node : nodes) {
            node.putProperty(Constants.INCLUSION_PROPERTY, inclusion);
            node.putProperty(Constants.READ_ONLY_PROPERTY, Boolean.TRUE);
            if (url != null) {
                node.putProperty(Constants.SOURCE_URL_PROPERTY, url);
            }
        }
        return nodes.toArray(new Node[nodes.size()]);
    }

    // -----------------------------------------------------------------------
    // XPointers
    // -----------------------------------------------------------------------

    /**
     * Returns the nodes of doc that xpointer selects: the root element if xpointer is null.
     */
    public static Node[] select(Document doc, String xpointer)
        throws InclusionException
    {
        Element root = doc.getRootElement();
        if (xpointer == null) {
            return new Node[] {root};
        }

        String pointer = xpointer.trim();
        // A pointer without '(' is a bare ID, searched from the root in document order against
        // xml:id and id.
        if (pointer.indexOf('(') < 0) {
            Element found = findById(root, pointer);
            if (found != null) {
                return new Node[] {found};
            }
        } else {
            // Pointer parts are tried in turn; the first one which selects something wins.
            int start = 0;
            while (start < pointer.length()) {
                // Each part has the form scheme(data): for "element(intro/2)" the scheme is
                // element and the data intro/2. Parts with other schemes are skipped, and text
                // without a further '(' and ')' ends the loop.
                int open = pointer.indexOf('(', start);
                int close = pointer.indexOf(')', open);
                if (open < 0 || close < 0) {
                    break;
                }
                String scheme = pointer.substring(start, open).trim();
                String data = pointer.substring(open + 1, close);
                if ("element".equals(scheme)) {
                    Element found = elementScheme(root, data);
                    if (found != null) {
                        return new Node[] {found};
                    }
                }
                start = close + 1;
            }
        }

        // Reached when neither the ID nor any pointer part selects an element.
        throw new InclusionException(Msg.msg("noMatch", xpointer));
    }

    private static Element elementScheme(Element root, String data)
    {
        // The -1 limit keeps trailing empty steps, so "intro/" yields a step "" that fails to
        // parse and selects nothing.
        String[] steps = data.split("/", -1);
        Element element;
        // A leading ID starts the walk at that element; an empty first step starts at the
        // document, whose only child element is the root.
        if (steps[0].length() > 0) {
            element = findById(root, steps[0]);
        } else {
            element = null;
        }

        for (int i = 1; i < steps.length; ++i) {
            int index;
            try {
                index = Integer.parseInt(steps[i]);
            } catch (NumberFormatException e) {
                return null;
            }
            // For "/1/3" the steps are "", "1" and "3": step 1 gives the root, the only valid
            // index at that level, and step 3 the root's third child element. For "intro/2" the
            // walk starts at the element with ID intro and takes its second child element.
            if (i == 1 && steps[0].length() == 0) {
                element = (index == 1) ? root : null;
            } else if (element != null) {
                element = element.getChildElement(index - 1);
            }
            // A missing element at any step ends the search with null; a pointer holding only an
            // ID, such as "intro", skips the loop and returns findById's result.
            if (element == null) {
                return null;
            }
        }
        return element;
    }

    private static Element findById(Element element, String id)
    {
        // The element itself is tested before its descendants, so the first match in document
        // order is returned; an element matches on either xml:id or id.
        if (id.equals(element.getAttribute(Name.XML_ID)) ||
            id.equals(element.getAttribute(Name.ID))) {
            return element;
        }
        for (Node child = element.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            if (child.getType() == Node.Type.ELEMENT) {
                Element found = findById((Element) child, id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String getId(Element element)
    {
        // xml:id takes precedence over id when both are present.
        String id = element.getAttribute(Name.XML_ID);
        return (id != null) ? id : element.getAttribute(Name.ID);
    }

    /**
     * True for an ID or element() pointers.
     */
    public static boolean isSimpleXPointer(String xpointer)
    {
        // Matches either a single token without parentheses or white space, taken as an ID, or one
        // or more element(...) parts separated by optional white space.
        return xpointer.trim().matches("[^()\\s]+|(\\s*element\\([^()]*\\)\\s*)+");
    }

    /**
     * Appends to buffer the element() pointer of element: its child sequence from the nearest
     * ancestor (or self) having an ID, or from the root.
     */
    public static void elementXPointer(Element element, Map<?, ?> options,
                                       StringBuilder buffer)
    {
        // Steps are 1-based child element positions, collected upward and each inserted at the
        // front, so they end up in root-to-element order.
        ArrayList<Integer> steps = new ArrayList<Integer>();
        String id = null;
        Element e = element;
        while (e != null) {
            id = getId(e);
            if (id != null) {
                break;
            }
            Element parent = e.getParentElement();
            // The root gets step 1, being the first child element of the document. With no IDs,
            // the second child element of the root gives element(/1/2); under an ancestor with ID
            // sec, its third child element gives element(sec/3).
            steps.add(0, (parent == null) ? 1 : parent.indexOfChildElement(e) + 1);
            e = parent;
        }

        buffer.append("element(");
        // Without an ID the pointer starts with '/'; an element that has an ID itself gives
        // element(sec), with no steps.
        if (id != null) {
            buffer.append(id);
        }
        for (int step : steps) {
            buffer.append('/').append(step);
        }
        buffer.append(')');
    }

    /**
     * Returns a pointer to the elements first to last: the ID of first if it has one, otherwise
     * its element() pointer.
     */
    public static String computeXPointer(Element first, Element last)
    {
        // Only first decides the pointer; an ID is returned bare, which select treats as an ID
        // search.
        String id = getId(first);
        if (id != null) {
            return id;
        }
        StringBuilder buffer = new StringBuilder();
        elementXPointer(first, null, buffer);
        return buffer.toString();
    }

    // -----------------------------------------------------------------------

    /**
     * The whole document, and each element having an ID.
     */
    public Includable[] listIncludables(Document doc)
    {
        ArrayList<Includable> list = new ArrayList<Includable>();
        Element root = doc.getRootElement();
        if (root != null) {
            // The root's entry has a null ID and stands for the whole document, as select returns
            // the root when xpointer is null.
            list.add(new Includable(null, root.getDescription(40), root, root));
            listIncludables(root, list);
        }
        return list.toArray(new Includable[list.size()]);
    }

    private static void listIncludables(Element element, List<Includable> list)
    {
        for (Node child = element.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            if (child.getType() == Node.Type.ELEMENT) {
                Element childElement = (Element) child;
                String id = getId(childElement);
                // Elements that are already part of an inclusion are not offered, but the
                // recursion still descends into them.
                if (id != null && child.getInclusion() == null) {
                    list.add(new Includable(id, childElement.getDescription(40),
                                            childElement, childElement));
                }
                listIncludables(childElement, list);
            }
        }
    }

    public boolean createSimpleInclusion(Node firstNode, Node lastNode, boolean absolute,
                                         URL baseURL, Map<Object, Object> options,
                                         SimpleInclusion[] holder)
    {
        Document doc = firstNode.getDocument();
        URL url = (doc == null) ? null : doc.getSourceURL();
        // Only a single element of a document with a source URL can be pointed at; false means
        // this scheme cannot create the inclusion.
        if (url == null || firstNode != lastNode ||
            firstNode.getType() != Node.Type.ELEMENT) {
            return false;
        }

        Element element = (Element) firstNode;
        String xpointer = null;
        // The root needs no xpointer, since select returns the root when xpointer is null.
        if (element != doc.getRootElement()) {
            xpointer = computeXPointer(element, element);
            boolean advanced = options != null &&
                Boolean.TRUE.equals(options.get(Option.ALLOW_ADVANCED_XPOINTER));
            // Without ALLOW_ADVANCED_XPOINTER only an element with its own ID, whose pointer is
            // that bare ID, is accepted; an element() pointer needs the option.
            if (!advanced && getId(element) == null) {
                return false;
            }
        }

        // A null holder only asks whether the inclusion is possible; the result is true either
        // way.
        if (holder != null) {
            String href = url.toExternalForm();
            // A relative href is used when absolute is false and a relative path from baseURL can
            // be computed; otherwise the full URL is written.
            if (!absolute && baseURL != null) {
                String relative = URLUtil.getRawRelativePath(url, baseURL);
                if (relative != null) {
                    href = relative;
                }
            }

            Element directive = new Element(Name.XI_INCLUDE);
            directive.putAttribute(HREF, href);
            if (xpointer != null) {
                directive.putAttribute(XPOINTER, xpointer);
            }
            // The created inclusion has parse set to xml, matching a directive with no parse
            // attribute.
            holder[0] = new XInclude(directive, url, xpointer, "xml");
        }
        return true;
    }
}
