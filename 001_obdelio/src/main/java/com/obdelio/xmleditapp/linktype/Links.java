package com.obdelio.xmleditapp.linktype;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.DocumentCache;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.Structure;

import java.io.IOException;
import java.net.URL;
import java.util.HashSet;

/**
 * The links found in one document.
 */
public final class Links {
    private final HashSet<Link> linkSet = new HashSet<Link>();

    /**
     * Returns the links of the document at docURL, loaded through the document cache, for types
     * (null for the default link types). The result is kept with the cached document.
     */
    public static Links getLinks(URL docURL, LinkType[] types) throws IOException {
        DocumentCache.Entry entry = DocumentCache.getCache().getEntry(docURL);
        Document doc = entry.document;
        LinkType[] linkTypes = (types == null) ? LinkHandler.DEFAULT_LINK_TYPES : types;

        LinkTypesKey key = new LinkTypesKey("links", linkTypes);
        return (Links) entry.addProperty(key, () -> {
            final Links links = new Links();
            new LinkHandler() {
                protected Object handleLink(Element element, ElementType elementType,
                                            Structure structure, LinkType linkType, int flags,
                                            RefList refs, StringList ids,
                                            StringList errors) {
                    for (int i = 0; i < refs.size; i += 2) {
                        URL url = (URL) refs.list[i];
                        String ref = (String) refs.list[i + 1];
                        if (url != null || ref != null) {
                            links.linkSet.add(new Link(linkType, url, ref));
                        }
                    }
                    return null;
                }
            }.traverse(doc.getRootElement(), LinkHandler.getDocumentType(doc), linkTypes,
                       Constants.LINK);
            return links;
        });
    }

    /**
     * Returns true if one of these links has the same target as link (see
     * {@link Link#sameTargetAs}).
     */
    public boolean containsEquivalentLink(Link link) {
        for (Link l : linkSet) {
            if (l.sameTargetAs(link)) {
                return true;
            }
        }
        return false;
    }
}
