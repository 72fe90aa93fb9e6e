package com.obdelio.xmleditapp.linktype;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.Structure;

import java.net.URL;

/**
 * Finds the element holding an anchor or a link.
 */
public final class LinkHandlers {
    private LinkHandlers() {}

    /**
     * Returns the first element of doc declaring anchor, or null.
     *
     * @param searchInclusions if false, the elements included from other documents are skipped
     * @param url if not null, only the elements whose source URL is url are searched
     */
    public static Element findAnchor(final Anchor anchor, Document doc,
                                     final boolean searchInclusions, final URL url) {
        LinkHandler finder = new LinkHandler() {
            protected Object handleLink(Element element, ElementType elementType,
                                        Structure structure, LinkType linkType, int flags,
                                        RefList refs, StringList ids, StringList errors) {
                if (!accept(element, searchInclusions, url)) {
                    return null;
                }
                for (int i = 0; i < ids.size; ++i) {
                    if (anchor.name.equals(ids.list[i])) {
                        return element;
                    }
                }
                return null;
            }
        };
        return (Element) finder.traverse(doc.getRootElement(), LinkHandler.getDocumentType(doc),
                                         new LinkType[] { anchor.type }, Constants.ANCHOR);
    }

    /**
     * Returns the first element of doc holding a link having the same target as link, or null.
     */
    public static Element findLink(Link link, Document doc, boolean searchInclusions) {
        return (Element) linkFinder(link, searchInclusions).traverse(
            doc.getRootElement(), LinkHandler.getDocumentType(doc),
            new LinkType[] { link.type }, Constants.LINK);
    }

    /**
     * Returns the nearest element preceding start (its ancestors excepted) holding a link having
     * the same target as link, or null.
     */
    public static Element findLinkBefore(Link link, Element start, boolean searchInclusions) {
        return (Element) linkFinder(link, searchInclusions).traverseBefore(
            start, LinkHandler.getDocumentType(start.getDocument()),
            new LinkType[] { link.type }, Constants.LINK);
    }

    /**
     * Returns the nearest element following start (its descendants excepted) holding a link
     * having the same target as link, or null.
     */
    public static Element findLinkAfter(Link link, Element start, boolean searchInclusions) {
        return (Element) linkFinder(link, searchInclusions).traverseAfter(
            start, LinkHandler.getDocumentType(start.getDocument()),
            new LinkType[] { link.type }, Constants.LINK);
    }

    private static LinkHandler linkFinder(final Link link, final boolean searchInclusions) {
        return new LinkHandler() {
            protected Object handleLink(Element element, ElementType elementType,
                                        Structure structure, LinkType linkType, int flags,
                                        RefList refs, StringList ids, StringList errors) {
                if (!accept(element, searchInclusions, null)) {
                    return null;
                }
                for (int i = 0; i < refs.size; i += 2) {
                    Link found = new Link(linkType, (URL) refs.list[i], (String) refs.list[i + 1]);
                    if (found.sameTargetAs(link)) {
                        return element;
                    }
                }
                return null;
            }
        };
    }

    private static boolean accept(Element element, boolean searchInclusions, URL url) {
        if (!searchInclusions && element.lookupInclusion() != null) {
            return false;
        }
        return url == null || url.equals(element.getSourceURL());
    }
}
