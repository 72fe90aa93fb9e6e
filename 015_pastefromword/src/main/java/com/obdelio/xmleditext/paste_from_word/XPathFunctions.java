/*
 * Static helpers used as XPath extension functions that place the context element within a
 * DocBook-style section hierarchy. Each public entry point takes a NodeIterator, and toElement
 * reduces its first node to an element; a non-element node stands for its parent element.
 * docbookVersion reads the version attribute of that element's document root. docbookHierarchyName
 * finds the nearest sectioning ancestor through lookupHierarchyName, which relies on the recursive
 * findSect, and docbookSectionMaxLevel turns that hierarchy name into a number. No state is shared
 * and every method is static.
 */
package com.obdelio.xmleditext.paste_from_word;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.NodeIterator;

/**
 * Our custom XPath functions.
 */
public final class XPathFunctions
{
    /**
     * Not instantiable; every member is static.
     */
    private XPathFunctions() {}

    // ------------------------------------------------------------------------
    // com:docbook-version()
    // ------------------------------------------------------------------------

    public static String docbookVersion(NodeIterator context)
    {
        // Falls back to "5.0" in four cases: the context yields no element, the element has no
        // document, the document has no root, or the root's version attribute is missing or blank.
        // For example, version=" 4.5 " gives "4.5" and version="   " gives "5.0".
        String version = null;

        Element elem = toElement(context);
        if (elem != null) {
            Document doc = elem.getDocument();
            if (doc != null) {
                Element rootElem = doc.getRootElement();
                if (rootElem != null) {
                    version = rootElem.getAttribute(Name.get("version"));
                    if (version != null) {
                        version = version.trim();

                        if (version.length() == 0) {
                            version = null;
                        }
                    }
                }
            }
        }

        return (version == null)? "5.0" : version;
    }

    // ------------------------------------------------------------------------
    // com:docbook-hierarchy-name()
    //
    // Element -> book, book-sect1, chapter, chapter-sect2, etc.
    // ------------------------------------------------------------------------

    public static String docbookHierarchyName(NodeIterator context)
    {
        // Returns "book" when the context yields no element or when no sectioning ancestor is
        // found.
        String name = null;

        Element elem = toElement(context);
        if (elem != null) {
            // A root element has no ancestor to inspect, so its own local name is returned, e.g.
            // "article" for a root article.
            if (elem.getParentElement() == null) {
                // Must not happen normally.
                name = elem.getLocalName();

            } else {
                name = lookupHierarchyName(elem);
            }
        }

        return (name == null)? "book" : name;
    }

    /**
     * Consumes only the first node of the iterator, and an EvalException is treated as an empty
     * context. A non-element node is replaced by its parent element, which may itself be null.
     */
    private static Element toElement(NodeIterator context)
    {
        XNode node = null;
        try {
            node = context.next();
        } catch (EvalException ex) {
            node = null; // Intentional.
        }

        if (node != null && (node instanceof Node)) {
            Node n = (Node) node;

            if (n.type() == XNode.Type.ELEMENT) {
                return (Element) n;
            } else {
                return n.getParentElement();
            }
        } else {
            return null;
        }
    }

    /**
     * Walks up from the parent of context, so context itself is never matched, to the nearest
     * ancestor named by one of the twelve sectioning names, and returns that name, or null if
     * there is none. For the containers topic, chapter, appendix, article, part and book, "-sect1"
     * is appended when context is itself sect1 to sect5 or when the container holds any sect1 to
     * sect5 at any depth. Examples: a para in a chapter that elsewhere has a sect1 gives
     * "chapter-sect1", a sect2 inside a sect1 gives "sect1", and a para in a section gives
     * "section".
     */
    public static String lookupHierarchyName(Element context)
    {
        Element ancestor = null;
        String ancestorName = null;

        for (Element elem = context.getParentElement();
             elem != null; elem = elem.getParentElement()) {

            final String localName = elem.getLocalName();

            if ("sect5".equals(localName) ||
                "sect4".equals(localName) ||
                "sect3".equals(localName) ||
                "sect2".equals(localName) ||
                "sect1".equals(localName) ||
                "section".equals(localName) ||
                "topic".equals(localName) ||
                "chapter".equals(localName) ||
                "appendix".equals(localName) ||
                "article".equals(localName) ||
                "part".equals(localName) ||
                "book".equals(localName)) {

                ancestor = elem;
                ancestorName = localName;
                break;
            }
        }

        if (ancestorName != null) {
            if ("topic".equals(ancestorName) ||
                "chapter".equals(ancestorName) ||
                "appendix".equals(ancestorName) ||
                "article".equals(ancestorName) ||
                "part".equals(ancestorName) ||
                "book".equals(ancestorName)) {

                boolean childSect1 = false;

                final String localName = context.getLocalName();
                if ("sect5".equals(localName) ||
                    "sect4".equals(localName) ||
                    "sect3".equals(localName) ||
                    "sect2".equals(localName) ||
                    "sect1".equals(localName)) {

                    childSect1 = true;

                } else {
                    // Searches the whole container rather than just the path to context, so a
                    // sibling sect1 anywhere inside it is enough.
                    childSect1 = findSect(ancestor);
                }

                if (childSect1) {
                    ancestorName += "-sect1";
                }
            }
        }

        return ancestorName;
    }

    /**
     * Depth-first search that returns true as soon as elem or any element below it is named sect1
     * through sect5; non-element children are ignored.
     */
    private static boolean findSect(Element elem)
    {
        final String localName = elem.getLocalName();

        if ("sect5".equals(localName) ||
            "sect4".equals(localName) ||
            "sect3".equals(localName) ||
            "sect2".equals(localName) ||
            "sect1".equals(localName)) {

            return true;

        } else {
            for (Node child = elem.getFirstChild();
                 child != null; child = child.getNextSibling()) {

                if (child.getType() == Node.Type.ELEMENT) {
                    if (findSect((Element) child)) {
                        return true;
                    }
                }
            }

            return false;
        }
    }

    // ------------------------------------------------------------------------
    // com:docbook-section-max-level()
    // ------------------------------------------------------------------------

    public static double docbookSectionMaxLevel(NodeIterator context)
    {
        // Maps the hierarchy name to a level count: 7 for book-sect1 and part-sect1, 6 for the
        // other "-sect1" containers, then 5 down to 1 for sect1 through sect5. Any other name
        // gives -1, including plain "chapter", "section" or the "book" fallback. The result is a
        // double because that is the XPath number type.
        double maxLevel = -1.0;

        final String name = docbookHierarchyName(context);

        if ("book-sect1".equals(name) || "part-sect1".equals(name)) {
            maxLevel = 7.0;

        } else if ("article-sect1".equals(name) ||
                   "topic-sect1".equals(name) ||
                   "chapter-sect1".equals(name) ||
                   "appendix-sect1".equals(name)) {

            maxLevel = 6.0;

        } else if ("sect1".equals(name)) {
            maxLevel = 5.0;

        } else if ("sect2".equals(name)) {
            maxLevel = 4.0;

        } else if ("sect3".equals(name)) {
            maxLevel = 3.0;

        } else if ("sect4".equals(name)) {
            maxLevel = 2.0;

        } else if ("sect5".equals(name)) {
            maxLevel = 1.0;

        } else {
            maxLevel = -1.0;
        }

        return maxLevel;
    }
}
