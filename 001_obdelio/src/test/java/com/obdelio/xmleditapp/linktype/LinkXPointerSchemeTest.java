/*
 * Defines a minimal link type and attaches it to a hand-built document through the link-types
 * document property. It then checks that anchors are found by value, and that links are found
 * forward and backward among the following or preceding elements. It also checks that the URLs
 * built by the link XPointer scheme for an anchor or a link resolve back to the very same nodes.
 * An anchor value that no element has gives a pointer that finds no nodes.
 */
package com.obdelio.xmleditapp.linktype;

import static org.junit.jupiter.api.Assertions.*;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.Structure;
import com.obdelio.xml.xpointer.XPointer;

import java.net.URL;

import org.junit.jupiter.api.Test;

class LinkXPointerSchemeTest {
    private static final Name NAME = Name.get("name");
    private static final Name HREF = Name.get("href");

    /**
     * "name" attributes are anchors and "href" attributes, "#name" or "doc.xml#name", links.
     */
    private static final class HrefLinkType implements LinkType, LinkParser {
        public String getName() { return "href"; }
        public boolean hasGlobalRefs() { return false; }
        public boolean needsElementType() { return false; }
        public LinkParser getLinkParser() { return this; }

        /**
         * Returns a bit set that may hold both ANCHOR and LINK when an element has both
         * attributes. A null list means the caller does not collect that kind, so the matching bit
         * stays clear.
         */
        public int parseLink(Element elem, ElementType type, Structure struct,
                             RefList refs, StringList ids, StringList errors) {
            int flags = 0;
            String name = elem.getAttribute(NAME);
            if (ids != null && name != null) {
                ids.add(name);
                flags |= Constants.ANCHOR;
            }
            String href = elem.getAttribute(HREF);
            if (refs != null && href != null) {
                int hash = href.indexOf('#');
                try {
                    // With "#t(1)" the hash is at 0, so the URL is null, meaning the same
                    // document, and the fragment is "t(1)". With "doc.xml#n" the URL is resolved
                    // against the document's source URL and the fragment is "n".
                    URL url = (hash == 0) ? null : new URL(elem.getDocument().getSourceURL(),
                                                           href.substring(0, hash));
                    refs.add(url, href.substring(hash + 1));
                } catch (java.net.MalformedURLException e) {
                    // A malformed URL records no reference and keeps only the anchor bit, if any.
                    return flags;
                }
                flags |= Constants.LINK;
            }
            return flags;
        }
    }

    /**
     * Appends a new "e" element to parent that carries a single attribute set to attr.
     */
    private static Element element(Element parent, String attr, Name name) {
        Element e = new Element(Name.get("e"));
        e.putAttribute(name, attr);
        parent.appendChild(e);
        return e;
    }

    @Test
    void anchorAndLinkURLsAddressTheirElements() throws Exception {
        LinkType type = new HrefLinkType();
        Document doc = new Document();
        Element root = new Element(Name.get("root"));
        doc.appendChild(root);
        doc.putProperty(Constants.LINK_TYPES_PROPERTY, new LinkType[] { type });

        // An earlier anchor with another value makes findAnchor match by value rather than return
        // the first anchor. The value "t(1)" contains parentheses, which XPointer also uses around
        // scheme data, and the round trip below expects it to survive.
        element(root, "x", NAME);
        Element target = element(root, "t(1)", NAME);
        Element link = element(root, "#t(1)", HREF);
        Element next = element(root, "#t(1)", HREF);

        assertSame(target, LinkHandlers.findAnchor(new Anchor(type, "t(1)"), doc, true, null));
        assertSame(next, LinkHandlers.findLinkAfter(new Link(type, null, "t(1)"), link, true));
        assertSame(link, LinkHandlers.findLinkBefore(new Link(type, null, "t(1)"), next, true));
        // No matching link follows the last one, so null is expected.
        assertNull(LinkHandlers.findLinkAfter(new Link(type, null, "t(1)"), next, true));

        // The fragments built below use this scheme, so it is registered before any XPointer
        // evaluates them.
        XPointer.registerScheme(new LinkXPointerScheme());
        URL docURL = new URL("file:/tmp/doc.xml");
        URL anchorURL = LinkXPointerScheme.getAnchorURL(docURL, new Anchor(type, "t(1)"));
        // The anchor URL keeps the document's path; the pointer is carried only in its fragment,
        // as read by getRef.
        assertEquals(docURL.getPath(), anchorURL.getPath());
        Node[] found = new XPointer(anchorURL.getRef()).findNodes(doc);
        assertArrayEquals(new Node[] { target }, found);

        URL linkURL = LinkXPointerScheme.getLinkURL(docURL, new Link(type, null, "t(1)"));
        assertArrayEquals(new Node[] { link }, new XPointer(linkURL.getRef()).findNodes(doc));

        URL noAnchor = LinkXPointerScheme.getAnchorURL(docURL, new Anchor(type, "none"));
        // A pointer to a missing anchor gives null from findNodes, not an empty array.
        assertNull(new XPointer(noAnchor.getRef()).findNodes(doc));
    }
}
