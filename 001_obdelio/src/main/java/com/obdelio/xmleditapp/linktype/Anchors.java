/*
 * Maps each ID that a document declares, per link type, to the first element that carries it.
 * getAnchors takes the document's cache entry and obtains an Anchors through an entry property
 * keyed by the chosen link types. The property's factory runs a Collector over the document.
 * Collector calls LinkHandler.traverse with the ANCHOR flag, and its handleLink override writes
 * the IDs it receives into the map of the Anchors it was given.
 */
package com.obdelio.xmleditapp.linktype;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.DocumentCache;
import com.obdelio.xml.load.LoadOptions;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.Structure;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public final class Anchors {
    private final HashMap<Anchor, Element> anchorMap = new HashMap<>();

    public static Anchors getAnchors(URL docURL, LinkType[] types) throws IOException {
        DocumentCache.Entry entry = DocumentCache.getCache().getEntry(docURL);

        Document doc = entry.document;
        // Errors are reported unless the document was loaded with the QUIET option bit set.
        boolean reportErrors = (entry.loadOptions & LoadOptions.QUIET) == 0;
        // A null types array falls back to the default link types, so the key below never holds
        // null.
        LinkType[] linkTypes = types == null ? LinkHandler.DEFAULT_LINK_TYPES : types;

        LinkTypesKey key = new LinkTypesKey("anchors", linkTypes);
        // The key joins the "anchors" tag with the link types, so each set of link types gets its
        // own entry property.
        return (Anchors) entry.addProperty(key, () -> {
            Anchors anchors = new Anchors();
            new Collector().collect(doc, linkTypes, reportErrors, anchors);
            return anchors;
        });
    }

    public static final class Collector extends LinkHandler {
        private HashMap<Anchor, Element> anchorMap;

        public Collector() {
        }

        public void collect(Document doc, LinkType[] linkTypes, boolean reportErrors, Anchors anchors) {
            if (linkTypes == null) {
                linkTypes = LinkHandler.DEFAULT_LINK_TYPES;
            }

            // The collector writes straight into the caller's map, so this field must be set
            // before traverse runs.
            anchorMap = anchors.anchorMap;

            // ANCHOR asks for IDs, and ERROR is added only when errors should be reported.
            int flags = Constants.ANCHOR;
            if (reportErrors) {
                flags |= Constants.ERROR;
            }
            traverse(doc.getRootElement(), LinkHandler.getDocumentType(doc), linkTypes, flags);
        }

        @Override protected Object handleLink(Element elem, ElementType type, Structure struct,
                                              LinkType linkType, int flags, RefList refs, StringList ids, StringList errors) {
            if ((flags & Constants.ANCHOR) != 0) {
                int nids = ids.size;
                String[] idv = ids.list;
                Anchor anchor;
                Element tmp;

                for (int i = 0; i < nids; ++i) {
                    anchor = new Anchor(linkType, idv[i]);
                    // put returns any element already stored under this anchor, and the next step
                    // uses it to undo the overwrite.
                    tmp = anchorMap.put(anchor, elem);

                    if (tmp != null) {
                        // Duplicated ID: keep the first element having it.
                        anchorMap.put(anchor, tmp);
                    }
                }
            }

            return null;
        }
    }

    public boolean contains(Anchor anchor) {
        return anchorMap.containsKey(anchor);
    }

    public Map<Anchor, Element> getMap() {
        // Returns the live map, not a copy; toItems iterates it directly.
        return anchorMap;
    }
}
