/*
 * Collects the links in an XML document that the check-external-references command must verify,
 * and hands them on as a sorted array of Ref. initCheckDocState gets the CheckedRefs rules, which
 * are either cached on the document or parsed once from the configuration's "checkedExternalRefs"
 * system property. It evaluates their XPath selectors and, optionally, the document resources, and
 * addRef turns each selected attribute or element text into a Ref. Refs are sorted by their
 * elements before those elements are dropped, so those two steps must keep their order.
 * CheckExternalRefsDialog then passes the array to CheckExternalRefsThread, which tests the URLs.
 */
package com.obdelio.xmleditapp.cmd.validate;

import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntries;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xml.save.ResourceSelector;
import com.obdelio.xml.xinclude.XIncludeScheme;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprContextImpl;
import com.obdelio.xml.xpath.ExprParser;
import com.obdelio.xml.xpath.NodeIterator;
import com.obdelio.xml.xpath.NodeSetExpr;
import com.obdelio.xml.xpath.ParseException;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class CheckExternalRefs extends CheckDoc
{
    // -----------------------------------------------------------------------
    // State
    // -----------------------------------------------------------------------

    final static class CheckedRefs
    {
        /**
         * XPath expressions whose matched attributes or elements hold link locations.
         * useDocResources also adds the nodes picked by the document's resource selectors. Built
         * by parseCheckedRefs and cached as a document property.
         */
        public final NodeSetExpr[] refSelectors;
        public final boolean useDocResources;

        public CheckedRefs(NodeSetExpr[] refSelectors, boolean useDocResources)
        {
            this.refSelectors = refSelectors;
            this.useDocResources = useDocResources;
        }
    }

    /**
     * One link to check. location is the trimmed raw text, and url is null when the location could
     * not be made into a URL, in which case it is later reported as malformed. fragment is the
     * decoded part after '#', already stripped from url. Ordering follows the owning element, so
     * refs can only be sorted while element is still set.
     */
    final static class Ref implements Comparable<Ref>
    {
        /**
         * Not final because initCheckDocState clears it after sorting; compareTo would then throw
         * a NullPointerException.
         */
        private Element element;

        /**
         * element() XPointer data for the owning element. It goes into the message href so the
         * dialog can select that element again.
         */
        public final String elementPointer;
        public final String location;
        public final URL url;
        public final String fragment;

        public Ref(Element element, String elementPointer, String location, URL url, String fragment)
        {
            this.element = element;
            this.elementPointer = elementPointer;
            this.location = location;
            this.url = url;
            this.fragment = fragment;
        }

        public String toString()
        {
            StringBuilder buf = new StringBuilder();

            buf.append("CheckExternalRefs.Ref[");

            buf.append("elementPointer=");
            buf.append(elementPointer);

            buf.append(", location=");
            buf.append(location);

            buf.append(", url=");
            buf.append(url);
            buf.append('\'');

            buf.append(", fragment=");
            buf.append(fragment);

            buf.append(']');

            return buf.toString();
        }

        public int compareTo(Ref other)
        {
            return (element.compareTo(other.element));
        }
    }

    /**
     * Shared empty result, also used as the type argument of toArray.
     */
    final static Ref[] NO_REFS = new Ref[0];

    /**
     * Adds the refs computed by initCheckDocState to the check state, from which the dialog passes
     * them to its thread.
     */
    final class State extends CheckDoc.State
    {
        public Ref[] refs;
    }

    public CheckExternalRefs()
    {
        super(false);
    }

    protected State createCheckDocState()
    {
        return (new State());
    }

    /**
     * Returns false when the document has no checkedExternalRefs rules. Otherwise it gathers the
     * selector matches first and the resource matches after them, then sorts the whole list.
     */
    protected boolean initCheckDocState(DocumentView docView)
    {
        State state = (State) this.state;
        // Set first so refs is never null, even after the early false return.
        state.refs = NO_REFS;

        Document doc = docView.getDocument();

        CheckedRefs checkedRefs = getCheckedRefs(doc);

        if (checkedRefs == null) {
            return (false);
        }

        ArrayList<Ref> list = new ArrayList<Ref>();

        addCheckedRefs(checkedRefs.refSelectors, doc, list);

        if (checkedRefs.useDocResources) {
            addResourceRefs(doc, list);
        }

        state.refs = list.toArray(NO_REFS);

        if (state.refs.length > 1) {
            // Sorting uses Ref.compareTo, which needs element, so it must run before the loop
            // below clears element.
            Arrays.sort(state.refs);
        }

        for (Ref ref : state.refs) {
            // No longer needed.
            ref.element = null;
        }

        return (true);
    }

    // -----------------------------------------------------------------------
    // checkedExternalRefs document property and config property
    // -----------------------------------------------------------------------

    private static final Name CHECKED_EXTERNAL_REFS_PROP = Name.get(Constants.PROPERTY_NAMESPACE,
            "checkedExternalRefs");

    /**
     * Returns the cached rules when present. Otherwise, for a configuration named "Doc", it reads
     * the system property "Doc checkedExternalRefs", parses it and caches the result on the
     * document, so parse errors are reported once per document. Returns null, caching nothing,
     * when there is no configuration name or no such property.
     */
    private static CheckedRefs getCheckedRefs(Document doc)
    {
        if (doc == null) {
            return (null);
        }

        CheckedRefs checkedRefs = (CheckedRefs) doc.getProperty(CHECKED_EXTERNAL_REFS_PROP);

        if (checkedRefs == null) {
            String configName = (String) doc.getProperty(Constants.CONFIGURATION_NAME_PROPERTY);
            if (configName == null) {
                return (null);
            }

            CommandEnv commandEnv = DocumentView.getCommandEnv(doc, true);

            String propName = configName + " checkedExternalRefs";
            String text = commandEnv.getSystemProperty(propName);
            if (text == null) {
                return (null);
            }

            checkedRefs = parseCheckedRefs(text, propName, doc, commandEnv);
            doc.putProperty(CHECKED_EXTERNAL_REFS_PROP, checkedRefs);
        }

        return (checkedRefs);
    }

    /**
     * Reads the property text line by line in two passes. The first pass collects
     * "xmlns:prefix=namespace" declarations. The second pass parses every other non-blank line as
     * an XPath node-set expression, except "+documentResources", which sets the flag. Because
     * prefixes are gathered first, a declaration may follow the expressions that use it. Bad lines
     * are reported and skipped, so the result may hold no selectors.
     */
    private static CheckedRefs parseCheckedRefs(String text, String propName, Document doc,
            CommandEnv commandEnv)
    {
        ArrayList<PrefixEntry> prefixEntries = new ArrayList<PrefixEntry>();
        String[] lines = StringUtil.split(text, '\n');

        for (String line : lines) {
            if ((line = line.trim()).length() == 0) {
                continue;
            }

            if (line.startsWith("xmlns:") == false) {
                continue;
            }

            String prefix = null;
            Namespace namespace = null;

            // '=' is searched for after the six characters of "xmlns:". For "xmlns:h=urn:x", j is
            // 7, the prefix is "h" and the namespace is "urn:x", taken as is. "xmlns:=urn:x" (j is
            // 6) and "xmlns:h=" (nothing after '=') are rejected.
            int j = line.indexOf('=', 6);
            if (j > 6 && (j + 1) < line.length()) {
                prefix = line.substring(6, j);
                if (XMLText.isNCName(prefix) == false) {
                    prefix = null;
                }

                namespace = Namespace.get(line.substring(j + 1));
            }

            if (prefix == null || namespace == null) {
                commandEnv.reportError("Property '" + propName + "': '" + line
                        + "', invalid namespace declaration");
            } else {
                prefixEntries.add(new PrefixEntry(prefix, namespace));
            }
        }

        // Without declarations, the document itself serves as the prefix mapping for the
        // expressions.
        PrefixToNamespace prefixMapping = null;
        if (prefixEntries.size() > 0) {
            prefixMapping = new PrefixEntries(prefixEntries.toArray(PrefixEntry.EMPTY_LIST));
        } else {
            prefixMapping = doc;
        }

        ArrayList<NodeSetExpr> refSelectors = new ArrayList<NodeSetExpr>();
        boolean useDocResources = false;

        for (String line : lines) {
            if ((line = line.trim()).length() == 0) {
                continue;
            }

            if (line.equals("+documentResources")) {
                useDocResources = true;
            } else if (line.startsWith("xmlns:") == false) {
                try {
                    NodeSetExpr expr = ExprParser.parseNodeSetExpr(line, prefixMapping);
                    refSelectors.add(expr);
                } catch (ParseException e) {
                    commandEnv.reportError("Property '" + propName + "': '" + line + "', invalid XPath: "
                            + ThrowableUtil.reason(e));
                }
            }
        }

        NodeSetExpr[] refSelectors2 = new NodeSetExpr[refSelectors.size()];
        refSelectors.toArray(refSelectors2);

        return (new CheckedRefs(refSelectors2, useDocResources));
    }

    /**
     * Evaluates each selector on the whole document. An EvalException ends only that selector,
     * keeping the refs it already added, and the next selector still runs. A node matched by two
     * selectors yields two refs.
     */
    private static void addCheckedRefs(NodeSetExpr[] refSelectors, Document doc,
            List<Ref> refs)
    {
        NodeIterator iterator;
        ExprContextImpl context = new ExprContextImpl();
        URL baseURL = doc.getSourceURL();

        for (NodeSetExpr expr : refSelectors) {
            try {
                iterator = expr.eval(doc, context);

                for (;;) {
                    XNode node = iterator.next();
                    if (node == null) {
                        break;
                    }

                    addRef(node, baseURL, refs);
                }
            } catch (EvalException ignored) {
            }
        }
    }

    /**
     * Adds the nodes chosen by the ResourceSelectors stored under DOCUMENT_RESOURCES_PROPERTY;
     * adds nothing when that property is absent.
     */
    private static void addResourceRefs(Document doc, List<Ref> refs)
    {
        ResourceSelector[] resources = (ResourceSelector[]) doc
                .getProperty(Constants.DOCUMENT_RESOURCES_PROPERTY);

        if (resources == null) {
            return;
        }

        URL baseURL = doc.getSourceURL();
        XNode[] results;

        for (ResourceSelector resource : resources) {
            results = resource.selectResource(doc);

            for (XNode node : results) {
                addRef(node, baseURL, refs);
            }
        }
    }

    /**
     * Turns an attribute (its value) or an element (its text) into a Ref; other node kinds, blank
     * text and the value "???" are ignored. The location is resolved through the XML catalogs
     * first, then as an absolute URL, then relative to the element's base URL or, failing that,
     * the document's source URL. A location that cannot become a URL still yields a Ref with a
     * null url so that it gets reported, unless it parses as an opaque URI.
     */
    private static void addRef(XNode xnode, URL baseURL, List<Ref> refs)
    {
        Element element = null;
        String location = null;

        if (xnode instanceof Attribute) {
            Attribute attr = (Attribute) xnode;

            element = attr.element;
            location = attr.value;
        } else if (xnode instanceof Element) {
            element = (Element) xnode;
            location = element.getText();
        }

        if (location != null) {
            location = location.trim();
            if (location.length() == 0 || location.equals("???")) {
                location = null;
            }
        }

        if (location == null) {
            return;
        }

        URL url = null;
        try {
            String uri = XMLCatalogs.resolveURI(location);

            if (uri != null) {
                url = URLUtil.createURL(uri);
            } else {
                try {
                    url = URLUtil.createURL(location);
                } catch (MalformedURLException ignored) {
                }

                if (url == null) {
                    URL base = element.getBaseURL();
                    if (base == null) {
                        // Assume that baseURL belongs to element!
                        base = baseURL;
                    }

                    url = URLUtil.createURL(base, location);
                }
            }
        } catch (MalformedURLException ignored) {
        }

        String fragment = null;

        if (url == null) {
            try {
                URI uri = new URI(location);
                if (uri.isOpaque()) {
                    // An opaque URI reference such as a "mailto:"
                    // URI cannot be turned into a URL and should
                    // not be considered to be malformed.
                    return;
                }
            } catch (URISyntaxException ignored) {
                // Assume that this malformed URI is a
                // malformed URL and proceed further.
            }
        } else {
            // The fragment is split off, decoded and removed from the URL, so refs to different
            // anchors of one page share one url. For example, "guide.html#intro" gives the
            // resolved url of guide.html and the fragment "intro".
            fragment = url.getRef();
            if (fragment != null) {
                fragment = URIComponent.decode(fragment);
                url = URLUtil.setRawFragment(url, null);
            }

            // Once the fragment is removed, a URL equal to the document's own source URL points
            // into this document and is not checked.
            if (baseURL.equals(url)) {
                return;
            }
        }

        refs.add(new Ref(element, elementPointer(element), location, url, fragment));
    }

    /**
     * Builds the element() scheme data for the element using an empty prefix map. prependLocation
     * wraps it as "#element(...)", and the dialog's visitLocation resolves it back to the element.
     */
    private static String elementPointer(Element element)
    {
        StringBuilder buf = new StringBuilder();
        XIncludeScheme.elementXPointer(element, Collections.emptyMap(), buf);

        return (buf.toString());
    }

    /**
     * The dialog reads State.refs to start the checking thread.
     */
    protected CheckDocDialog createCheckDocDialog(Component parent)
    {
        return (new CheckExternalRefsDialog(parent));
    }
}
