/*
 * Collects the CSS style sheets that an XHTML document declares through LINK and STYLE elements,
 * and answers which style specs apply to a given element. findStyleSpec rebuilds the cached state
 * whenever it sees an element from a document other than the cached one. findSetName first picks
 * the active set name, then doLoadFrom walks the tree, loading each qualifying sheet and folding
 * it into an ordered list of entries. Lookup scans those entries from last to first, falling back
 * to the whole-document entry. reset drops the cache so the next lookup reloads.
 */
package com.obdelio.xmleditext.xhtml.csstoxsl;

import com.obdelio.util.Console;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xmledit.cssparser.ParseUtil;
import com.obdelio.xmledit.stylesheet.StyleParser;
import com.obdelio.xmledit.stylesheet.StyleSheet;
import com.obdelio.xmledit.stylesheet.StyleSheetLoader;
import com.obdelio.xmledit.stylesheet.StyleSpec;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
  Encapsulates user stylesheets applicable to an XHTML document.
<p>
  Example of valid META element which specifies the default style (i.e the
  "current" style) for the document:
  <pre>
  &lt;meta http-equiv="Default-Style" content="frenchState"/&gt;
  </pre>

  Examples of valid LINK elements:
  <pre>
  &lt;link rel="stylesheet" href="foo.css"/&gt;
  &lt;link rel="stylesheet" href="foo.css" type="text/css"/&gt;
  &lt;link rel="stylesheet" href="foo.css" title="frenchState"/&gt;
  &lt;link rel="alternate stylesheet" href="foo.css" title="frenchState"/&gt;
  &lt;link rel="stylesheet" href="foo.css" media="screen"/&gt;
  &lt;link rel="stylesheet" href="foo.css" media="screen, print"/&gt;
  </pre>
@exclude
*/
public final class UserStyleSheets
{
    ////////////////////////////////////////////////////////////////////////
    // Config
    ////////////////////////////////////////////////////////////////////////

    /** Where to report warnings. */
    public final Console console;

    /**
      To load CSS style sheets.
    */
    private StyleSheetLoader loader;

    ////////////////////////////////////////////////////////////////////////
    // State
    ////////////////////////////////////////////////////////////////////////

    /**
      The document whose style sheets were loaded. May be null.
    */
    private Document document;

    /**
      Entry for each subtree of <code>document</code> to which different style
      sheets apply. The entry for the whole document comes first; entries
      for scoped subtrees follow (see <code>findStyleSpec</code>).
    */
    private Entry[] entries;

    /**
     * While loading, subTree is the document for the document-wide entry or a STYLE element's
     * parent for a scoped one; loadFrom then swaps the document for null in entries[0].
     */
    private static final class Entry
    {
        /**
          The subtree to which <code>styleSheet</code> applies. If null
          <code>styleSheet</code> applies to the whole <code>document</code>.
        */
        public final Tree subTree;

        /**
         * For a scoped entry this already holds the enclosing rules merged with the scoped rules.
         */
        public final StyleSheet styleSheet;

        public Entry(Tree subTree, StyleSheet styleSheet)
        {
            this.subTree = subTree;
            this.styleSheet = styleSheet;
        }
    }

    ////////////////////////////////////////////////////////////////////////

    public static final Name HEAD_ELEMENT = Name.get(Namespace.XHTML, "head");
    /**
     * Element and attribute names are compared with these constants using ==, not equals.
     */
    public static final Name META_ELEMENT = Name.get(Namespace.XHTML, "meta");
    public static final Name LINK_ELEMENT = Name.get(Namespace.XHTML, "link");
    public static final Name STYLE_ELEMENT = Name.get(Namespace.XHTML, "style");

    public static final Name HTTP_EQUIV_ATTR =
        Name.get(Namespace.NONE, "http-equiv");
    public static final Name CONTENT_ATTR =
        Name.get(Namespace.NONE, "content");
    public static final Name TITLE_ATTR =
        Name.get(Namespace.NONE, "title");
    public static final Name REL_ATTR =
        Name.get(Namespace.NONE, "rel");
    public static final Name HREF_ATTR =
        Name.get(Namespace.NONE, "href");
    public static final Name TYPE_ATTR =
        Name.get(Namespace.NONE, "type");
    public static final Name MEDIA_ATTR =
        Name.get(Namespace.NONE, "media");
    public static final Name SCOPED_ATTR =
        Name.get(Namespace.NONE, "scoped");

    /**
     * Document property that findSetName consults before any META element; when it is set, the
     * markup is not examined.
     */
    private static final Name DEFAULT_STYLE_PROP = Name.get(
        Constants.PROPERTY_NAMESPACE, "Default-Style");

    ////////////////////////////////////////////////////////////////////////

    public UserStyleSheets(Console console)
    {
        // May be null; both warning methods check for it and then show nothing.
        this.console = console;
        loader = new StyleSheetLoader();
    }

    /**
     * Clearing document makes the next findStyleSpec reload, even when it is called for the same
     * document.
     */
    public void reset()
    {
        if (document != null) {
            document = null;
            entries = null;
        }
    }

    /**
      Loads the stylesheets specified by <code>element</code>'s
      <code>document</code> if needed, then finds the style specs
      applicable to <code>element</code>.
    */
    public int findStyleSpec(Element element, StyleSpec[] specs)
    {
        Document document = element.getDocument();
        // Identity comparison: the same document object is not reloaded, even after edits, unless
        // reset is called first.
        if (document != this.document)
        {
            // Document has changed or loadFrom() hasn't been called yet.
            loadFrom(document);
        }

        if (entries != null)
        {
            // Scoped entries come after index 0, so they are tried before the document-wide entry;
            // the first entry covering element supplies the result.
            for (int i = entries.length-1; i >= 0; i--) {
                Entry entry = entries[i];
                if (entry.subTree == null || entry.subTree.isAncestorOf(element))
                    return entry.styleSheet.findStyleSpec(element, specs);
            }
        }

        // No sheets at all, or no entry covering element: zero specs.
        return 0;
    }

    private void loadFrom(Document document)
    {
        this.document = document;
        // Cleared first, so a document with no usable sheets cannot keep the previous document's
        // entries.
        entries = null;

        if (document != null)
        {
            String setName = findSetName(document);
            ArrayList list = new ArrayList();
            doLoadFrom(document.getRootElement(), setName, list);
            int count = list.size();
            if (count == 0) {
                entries = null;
            } else {
                entries = new Entry[count];
                list.toArray(entries);

                // add always inserts the document-wide entry at index 0 with the document as its
                // subtree; null lets findStyleSpec match it without an ancestor test.
                if (entries[0].subTree == document) {
                    entries[0] = new Entry(null, entries[0].styleSheet);
                }
            }
        }
    }

    /**
      Finds name of current set of stylesheets.
    */
    private static String findSetName(Document document)
    {
        // If defined by the document's Default-Style property...
        String name = (String) document.getProperty(DEFAULT_STYLE_PROP);
        // Normalized like titles in isMemberOfSet (whitespace collapsed, lowercased), so set names
        // match case-insensitively.
        if (name != null)
            return XMLText.collapseWhiteSpace(name).toLowerCase();

        // Otherwise, META Default-Style or else the title of the first
        // non-alternate CSS link.
        String linkTitle = null;

        // Only the root's child element at index 0 is examined, and only when it is HEAD.
        Element element = document.getRootElement().getChildElement(0);
        if (element != null && element.getName() == HEAD_ELEMENT)
        {
            boolean[] alternate = new boolean[1];
            for (Node child = element.getFirstChild();
                 child != null;
                 child = child.getNextSibling())
            {
                if (child.getType() != Node.Type.ELEMENT)
                    continue;

                element = (Element) child;

                Name elementName = element.getName();
                // Only the first non-alternate CSS link with a non-blank title sets linkTitle;
                // untitled links are passed over and the search goes on.
                if (linkTitle == null && elementName == LINK_ELEMENT &&
                    hasCompatibleMedia(element) &&
                    isCSSLink(element, alternate) != null && !alternate[0])
                {
                    String s = element.getAttribute(TITLE_ATTR);
                    if (s != null) {
                        s = XMLText.collapseWhiteSpace(s);
                        if (s.length() > 0)
                            linkTitle = s.toLowerCase();
                    }
                }
                else if (elementName == META_ELEMENT) {
                    String s = element.getAttribute(HTTP_EQUIV_ATTR);
                    if (s != null && s.trim().toLowerCase().equals("default-style"))
                    {
                        s = element.getAttribute(CONTENT_ATTR);
                        if (s != null) {
                            s = XMLText.collapseWhiteSpace(s);
                            if (s.length() > 0) {
                                name = s.toLowerCase();
                                // A META with non-blank content wins at once, even over a link
                                // title found earlier in HEAD.
                                break;
                            }
                        }
                    }
                }
            }
        }

        // When this is null, only untitled sheets are used, because a titled sheet never equals a
        // null set name in isMemberOfSet.
        return name != null ? name : linkTitle;
    }

    ////////////////////////////////////////////////////////////////////////

    private static boolean hasCompatibleMedia(Element element)
    {
        String s = element.getAttribute(MEDIA_ATTR);

        // A substring test, not token parsing: "screen, print" passes because it contains
        // "screen"; no media attribute means every medium.
        return s == null ||
               s.indexOf("screen") >= 0 ||
               s.indexOf("obdelio-xml-editor") >= 0 ||
               s.indexOf("all") >= 0;
    }

    /**
     * Returns the trimmed href when rel, with whitespace collapsed and lowercased, is "stylesheet"
     * or "alternate stylesheet" and the link is CSS; otherwise null. alternate[0] is set as soon
     * as rel matches, even if null is returned later.
     */
    private static String isCSSLink(Element element, boolean[] alternate)
    {
        String s = element.getAttribute(REL_ATTR);
        if (s == null)
            return null;

        s = XMLText.collapseWhiteSpace(s).toLowerCase();
        if ("stylesheet".equals(s)) {
            if (alternate != null)
                alternate[0] = false;
        } else if ("alternate stylesheet".equals(s)) {
            if (alternate != null)
                alternate[0] = true;
        } else {
            return null;
        }

        s = element.getAttribute(HREF_ATTR);
        if (s == null) {
            return null;
        }

        s = s.trim();
        if (s.length() == 0) {
            return null;
        }

        String type = element.getAttribute(TYPE_ATTR);
        if (type == null) {
            // Without a type attribute the href must end in ".css" in any case, so "foo.CSS"
            // passes; an href shorter than four characters gives a negative offset, which
            // regionMatches treats as no match.
            if (!s.regionMatches(true, s.length()-4, ".css", 0, 4))
                return null;
        } else {
            if (!type.trim().toLowerCase().equals("text/css"))
                return null;
        }

        return s;
    }

    /**
     * Preorder walk. A LINK or STYLE that qualifies for the current set is loaded and not
     * descended into; the element children of every other element are visited in document order.
     */
    private void doLoadFrom(Element element, String setName, List list)
    {
        Name elementName = element.getName();

        boolean[] alternate = new boolean[1];

        String href;
        // The && order matters: isCSSLink fills alternate[0] before isMemberOfSet reads it, so an
        // untitled alternate link is rejected.
        if (elementName == LINK_ELEMENT && hasCompatibleMedia(element) &&
            (href = isCSSLink(element, alternate)) != null &&
            isMemberOfSet(element, setName, alternate))
        {
            StyleSheet styleSheet = loadStyleSheet(href, element);
            if (styleSheet != null)
                add(element.getDocument(), styleSheet, list);
        }
        else if (elementName == STYLE_ELEMENT && hasCompatibleMedia(element) &&
                 isMemberOfSet(element, setName, null) && isCSS(element))
        {
            StyleSheet styleSheet = loadStyleSheet(null, element);
            if (styleSheet != null)
            {
                // Without scoped, the sheet applies document-wide, just like a LINK.
                if (!element.hasAttribute(SCOPED_ATTR)) {
                    add(element.getDocument(), styleSheet, list);
                } else {
                    // A scoped sheet applies to the STYLE element's parent; a STYLE with no parent
                    // element is dropped.
                    Element parent = element.getParentElement();
                    if (parent != null)
                    {
                        boolean add = true;
                        StyleSheet parentStyleSheet = null;
                        // Newest first: an entry already for parent absorbs the new sheet;
                        // otherwise the first entry whose subtree is an ancestor of parent
                        // supplies the inherited rules.
                        for (int i = list.size()-1; i >= 0; i--) {
                            Entry entry = (Entry) list.get(i);
                            if (entry.subTree == parent) {
                                entry.styleSheet.merge(styleSheet);
                                add = false;
                                break;
                            }
                            if (entry.subTree.isAncestorOf(parent)) {
                                parentStyleSheet = entry.styleSheet;
                                break;
                            }
                        }

                        if (add) {
                            // The new scoped entry starts from a copy of the enclosing sheet and
                            // merges the scoped rules into that copy; with no enclosing entry, the
                            // scoped sheet is used alone.
                            StyleSheet s = (parentStyleSheet == null ?
                                            styleSheet :
                                            parentStyleSheet.copy());
                            if (parentStyleSheet != null)
                                s.merge(styleSheet);
                            Entry entry = new Entry(parent, s);
                            list.add(entry);
                        }
                    }
                }
            }
        }
        else {
            for (Node child = element.getFirstChild();
                 child != null;
                 child = child.getNextSibling())
            {
                if (child.getType() == Node.Type.ELEMENT)
                    doLoadFrom((Element) child, setName, list);
            }
        }
    }

    /**
     * A STYLE with no type counts as CSS; otherwise the type, trimmed and lowercased, must be
     * text/css.
     */
    private static boolean isCSS(Element element)
    {
        String type = element.getAttribute(TYPE_ATTR);

        return type == null ||
               type.trim().toLowerCase().equals("text/css");
    }

    /**
     * An untitled sheet joins unless alternate[0] marks it as an alternate link; STYLE passes
     * null, so it always joins. A titled sheet joins only when its normalized title equals
     * setName, so " French  State " matches "french state".
     */
    private static boolean isMemberOfSet(Element element, String setName,
                                         boolean[] alternate)
    {
        String title = element.getAttribute(TITLE_ATTR);

        if (title == null) {
            if (alternate != null && alternate[0])
                return false;
            return true;
        } else {
            title = XMLText.collapseWhiteSpace(title);
            return title.toLowerCase().equals(setName);
        }
    }

    ////////////////////////////////////////////////////////////////////////

    private StyleSheet loadStyleSheet(String href, Element element)
    {
        // A null href means inline STYLE content, parsed against the element's base URL; otherwise
        // href is resolved through the XML catalogs and fetched. Warnings are forwarded only after
        // a load that returns normally, and a failure becomes a warning with null returned. An
        // empty STYLE returns null silently.
        URL url;
        String s;
        StyleSheet styleSheet = null;

        if (href == null) {
            s = loadStyleSource(element);
            if (s != null) {
                try {
                    styleSheet = loader.load(s,
                                             element.getBaseURL(),
                                             StyleSheetLoader.SCREEN,
                                             null);
                    reportWarnings(loader.getWarnings());
                } catch (IOException e) {
                    s = Msg.msg("cannotLoadStyle",
                                element.getXPath(),
                                ThrowableUtil.reason(e));
                    reportWarning(element, s);
                }
            }
        } else {
            url = null;
            try {
                // A malformed URL is handled like an unresolved one: url stays null and an
                // invalid-href warning follows.
                url = XMLCatalogs.resolveURI(href, element.getBaseURL());
            } catch (MalformedURLException e) {
            }

            if (url == null) {
                reportWarning(element, Msg.msg("invalidAttr", href, "href"));
            } else {
                try {
                    styleSheet = loader.load(ParseUtil.loadSource(url),
                                             url,
                                             StyleSheetLoader.SCREEN,
                                             null);
                    reportWarnings(loader.getWarnings());
                } catch (IOException e) {
                    s = URLUtil.toLabel(url);
                    s = Msg.msg("cannotLoadCSS", s, ThrowableUtil.reason(e));
                    reportWarning(element, s);
                }
            }
        }

        return styleSheet;
    }

    /**
     * Joins text and comment children in order, so CSS wrapped in an XML comment is still read;
     * other node kinds are skipped, and whitespace-only content gives null.
     */
    private static String loadStyleSource(Element element)
    {
        StringBuilder source = new StringBuilder();

        for (Node child = element.getFirstChild();
             child != null;
             child = child.getNextSibling())
        {
            switch (child.getType()) {
            case COMMENT:
            case TEXT:
                source.append(((TextNode) child).getText());
                break;
            default:
                break;
            }
        }

        String s = source.toString().trim();
        return (s.length() > 0 ? s : null);
    }

    /**
     * Merges a document-wide sheet into every existing entry, scoped ones included, then inserts a
     * document entry at index 0 only if none exists. Later document-wide sheets are merged into
     * that first one.
     */
    private static void add(Document document, StyleSheet styleSheet, List list)
    {
        boolean add = true;

        for (Iterator i = list.iterator(); i.hasNext(); )
        {
            Entry entry = (Entry) i.next();
            entry.styleSheet.merge(styleSheet);
            if (entry.subTree == document) {
                add = false;
            }
        }

        if (add) {
            Entry entry = new Entry(document, styleSheet);
            list.add(0, entry);
        }
    }

    ////////////////////////////////////////////////////////////////////////

    private void reportWarnings(StyleParser.Warning[] warnings)
    {
        // Each parser warning becomes its own console message.
        if (console != null) {
            for (int i = 0; i < warnings.length; i++) {
                console.showMessage(warnings[i].toString(),
                                    Console.MessageType.WARNING);
            }
        }
    }

    /**
      Reports a warning about an element.

      @param element element to report
      @param message warning message
    */
    private void reportWarning(Element element, String message)
    {
        if (console != null) {
            console.showMessage(
                StyleParser.Warning.toString(element, message),
                Console.MessageType.WARNING);
        }
    }
}
