/*
 * Builds and resolves URL fragments of the form anchor(TYPE,NAME) and link(TYPE,URL,REF).
 * getAnchorURL and getLinkURL encode each part and append the fragment to a document URL.
 * parseXPointer splits and decodes the scheme data once. It returns a SimpleXPointer that, at each
 * lookup, finds the document's link type with the first part as its name and searches with
 * LinkHandlers.findAnchor or findLink, included elements searched too.
 */
package com.obdelio.xmleditapp.linktype;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.xpointer.SimpleXPointer;
import com.obdelio.xml.xpointer.SimpleXPointerScheme;
import com.obdelio.xml.xpointer.XPointerException;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * XPointer schemes addressing the element declaring an anchor,
 * <code>anchor(TYPE,NAME)</code>, and the element holding a link,
 * <code>link(TYPE,URL,REF)</code>. Each part is URL-encoded; "-" stands for a null URL or ref.
 */
public final class LinkXPointerScheme implements SimpleXPointerScheme {
    public static final Name SCHEME_NAME1 = Name.get("anchor");
    public static final Name SCHEME_NAME2 = Name.get("link");

    private static final Name[] SCHEME_NAMES = { SCHEME_NAME1, SCHEME_NAME2 };

    public Name[] getSchemeNames() {
        return SCHEME_NAMES;
    }

    /**
     * Returns the URL of the element of the document at docURL which declares anchor.
     */
    public static URL getAnchorURL(URL docURL, Anchor anchor) {
        // URLEncoder escapes commas, so a name "a,b" becomes "a%2Cb" and the separating commas
        // stay unambiguous.
        return toURL(docURL, SCHEME_NAME1 + "(" + encode(anchor.type.getName()) + "," +
                     encode(anchor.name) + ")");
    }

    /**
     * Returns the URL of the element of the document at docURL which holds link.
     */
    public static URL getLinkURL(URL docURL, Link link) {
        // The link URL goes in as external form and is then encoded, so its ":" and "/" are
        // escaped; a null URL or ref is written "-".
        return toURL(docURL, SCHEME_NAME2 + "(" + encode(link.type.getName()) + "," +
                     encode((link.url == null) ? null : link.url.toExternalForm()) + "," +
                     encode(link.ref) + ")");
    }

    private static URL toURL(URL docURL, String fragment) {
        try {
            // A spec starting with "#" keeps docURL and replaces any fragment it already had.
            return new URL(docURL, "#" + fragment);
        } catch (MalformedURLException e) {
            // Rethrown unchecked, so callers of getAnchorURL and getLinkURL need not catch it.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    private static String encode(String s) {
        if (s == null) {
            return "-";
        }
        try {
            // UTF-8 is a charset every JVM must support, so the catch branch does not run.
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException cannotHappen) {
            return s;
        }
    }

    private static String decode(String s) {
        // "-" is the null marker written by encode.
        if ("-".equals(s)) {
            return null;
        }
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException cannotHappen) {
            return s;
        }
    }

    public SimpleXPointer parseXPointer(final Name schemeName, String schemeData,
                                        PrefixToNamespace prefixToNamespace)
        throws XPointerException {
        // Limit -1 keeps trailing empty strings, so "id," yields two parts, not one, and the count
        // check sees them.
        final String[] parts = schemeData.split(",", -1);
        // anchor carries TYPE,NAME; link carries TYPE,URL,REF.
        int count = (schemeName == SCHEME_NAME1) ? 2 : 3;
        // The type part may not be "-", since a link type name is needed.
        if (parts.length != count || decode(parts[0]) == null) {
            throw new XPointerException(Msg.msg("badSchemeData", schemeName, schemeData));
        }
        for (int i = 0; i < count; ++i) {
            parts[i] = decode(parts[i]);
        }

        // The type is resolved on each call against the searched document's own link types, so one
        // pointer may match in one document and not in another.
        return new SimpleXPointer() {
            public Node[] findNodes(Document document, Object context)
                throws XPointerException {
                LinkType type = null;
                for (LinkType t : LinkHandler.getLinkTypes(document)) {
                    if (t.getName().equals(parts[0])) {
                        type = t;
                        break;
                    }
                }
                if (type == null) {
                    return null;
                }

                Element element;
                if (schemeName == SCHEME_NAME1) {
                    if (parts[1] == null) {
                        return null;
                    }
                    // searchInclusions is true and url null, so every element of the document can
                    // match.
                    element = LinkHandlers.findAnchor(new Anchor(type, parts[1]), document,
                                                      true, null);
                } else {
                    URL url = null;
                    if (parts[1] != null) {
                        try {
                            // No context URL is given, so the URL part must be absolute.
                            url = new URL(parts[1]);
                        } catch (MalformedURLException e) {
                            throw new XPointerException(e.getMessage());
                        }
                    }
                    // A link with neither URL nor ref points nowhere and is not searched for.
                    if (url == null && parts[2] == null) {
                        return null;
                    }
                    element = LinkHandlers.findLink(new Link(type, url, parts[2]), document,
                                                    true);
                }
                // At most one node: the first matching element in document order.
                return (element == null) ? null : new Node[] { element };
            }
        };
    }
}
