/*
 * Builds auto-completion choice lists for reference attributes whose values take the form
 * path#anchor. The anchors may be IDs in the holder's own document, in the other members of its
 * document set, or in one given document. Both createChoices overloads return null when the holder
 * has no document or that document has no source URL. OtherHrefChoices loads the given document's
 * anchors as one sorted list. HrefChoices builds a top list lazily and caches it: the local
 * #anchors first, then the relative paths of the other set members. It loads a member's anchors
 * only when the prefix names that member followed by '#', and keeps them per member. Both turn an
 * Anchors map into items through toItems.
 */
package com.obdelio.xmleditapp.linktype;

import com.obdelio.guiutil.AutoCompletion;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.ProgressMonitor;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.DocumentCache;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.cmd.attribute.SetAttribute;
import com.obdelio.xmledit.cmd.attribute.SlowChoicesBase;
import com.obdelio.xmleditapp.docset.DocumentSet;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;

public class HrefChoicesFactory implements SetAttribute.RefChoicesFactory {
    /**
     * When true, the createChoices overload without a target document returns null for documents
     * that belong to no document set.
     */
    protected boolean listIfMemberOfDocSet;
    protected boolean allowAnyValue = true;

    public HrefChoicesFactory() {}

    /**
     * Turns on/off listing items only when the document is a member
     * of a document set.
     * <p>
     * By default, a list of items is created even if attribute's holder
     * element is not a member of a document set.
     */
    public void setListIfMemberOfDocSet(boolean listIfMemberOfDocSet) {
        this.listIfMemberOfDocSet = listIfMemberOfDocSet;
    }
        
    public boolean getListIfMemberOfDocSet() {
        return listIfMemberOfDocSet;
     }

    /**
     * Turns on/off allowAnyValue.
     * @see #allowAnyValue()
     */
    public void setAllowAnyValue(boolean allowAnyValue) {
        this.allowAnyValue = allowAnyValue;
    }

    /**
     * Returns true - but you may change this behaviour using {@link #setAllowAnyValue
     * setAllowAnyValue}.
     */
    @Override public boolean allowAnyValue() {
        return allowAnyValue;
    }

    /**
     * Unlike HrefsChoicesFactory, whitespace is not allowed in the value.
     */
    @Override public boolean allowWhitespace() {
        return false;
    }

    /**
     * Lists the anchors of otherDoc; listIfMemberOfDocSet plays no part in this overload.
     */
    @Override public AutoCompletion.Choices createChoices(Element holder,
                                           Name attrQName, URL otherDoc, boolean slowList) {

        Document doc = holder.getDocument();
        if (doc == null) {
            return null;
        }

        URL docURL = doc.getSourceURL();
        if (docURL == null) {
            return null;
        }

        return createOtherHrefChoices(holder, doc, docURL, otherDoc, slowList);
    }

    /**
     * Overridable hook, so a subclass can return its own OtherHrefChoices.
     */
    protected OtherHrefChoices createOtherHrefChoices(Element holder, Document doc, URL docURL,
                                                      URL otherDoc, boolean slowList) {
        return new OtherHrefChoices(holder, doc, docURL, otherDoc, slowList);
    }

    @Override public AutoCompletion.Choices createChoices(Element holder, Name attrQName, boolean slowList) {
        Document doc = holder.getDocument();
        if (doc == null) {
            return null;
        }

        URL docURL = doc.getSourceURL();
        if (docURL == null) {
            return null;
        }

        // The document set, if any, is read from a document property.
        DocumentSet docSet =
            (DocumentSet) doc.getProperty(com.obdelio.xmleditapp.docset.Constants.DOCUMENT_SET_PROPERTY);

        // With no set, a list is still built unless listIfMemberOfDocSet is on; a null docSet then
        // means only local anchors are offered.
        if (docSet == null && listIfMemberOfDocSet) {
            return null;
        }

        return createHrefChoices(holder, doc, docURL, docSet);
    }

    protected HrefChoices createHrefChoices(Element holder, Document doc, URL docURL,
                                            DocumentSet docSet) {
        return new HrefChoices(holder, doc, docURL, docSet);
    }

    /**
     * Loads the anchors of one target document and prefixes each with the target's path relative
     * to the holder's document.
     */
    protected class OtherHrefChoices extends SlowChoicesBase {
        protected final Element hrefHolder;
        protected final Document doc;
        protected final URL docURL;
        protected final URL otherDocURL;

        public OtherHrefChoices(Element hrefHolder, Document doc, URL docURL,
                                URL otherDocURL, boolean slowList) {
            super(slowList);
            this.hrefHolder = hrefHolder;
            this.doc = doc;
            this.docURL = docURL;
            this.otherDocURL = otherDocURL;
        }
        
        /**
         * Reports two progress steps: loading the target document, then collecting and converting
         * its anchors.
         */
        @Override protected SetAttribute.ListItem[] doLoadItems(ProgressMonitor monitor) {
            if (monitor != null) {
                monitor.stepCount(2);
                monitor.step(0); // 0 of 2
            }
            
            Document otherDoc = null;
            try {
                // A load failure leaves otherDoc null, which ends in an empty list rather than a
                // thrown exception.
                otherDoc = DocumentCache.getCache().get(otherDocURL);
            } catch (IOException e) {
                // File does not exist?
            }
            
            if (monitor != null) {
                monitor.step(1); // 1 of 2
            }

            SetAttribute.ListItem[] items = null;

            if (otherDoc != null) {
                // The link types are taken from the holder's document and applied to the target
                // document.
                LinkType[] linkTypes = LinkHandler.getLinkTypes(doc);
                // A fresh Anchors is filled directly, not through Anchors.getAnchors, with error
                // reporting turned on.
                Anchors anchors = new Anchors();

                new Anchors.Collector().collect(otherDoc, linkTypes, true, anchors);

                String docPath;
                if (otherDocURL.equals(docURL)) {
                    // The document #frag itself.
                    docPath = "";
                } else {
                    // What if docURL is not hierarchical?
                    // We even don't know how to parse it!
                    docPath = URLUtil.getRawRelativePath(otherDocURL, docURL);
                }
       
                // Example: with docPath "b.xml", an anchor "sec1" becomes the value "b.xml#sec1".
                items = HrefChoicesFactory.this.toItems(anchors, docPath, otherDocURL, hrefHolder);
            }

            if (items == null) {
                items = SetAttribute.NO_LIST_ITEMS;
            }

            // Sorting uses ListItem's natural ordering and is skipped for zero or one item.
            if (items.length > 1) {
                Arrays.sort(items);
            }
            return items;
        }    
    }

    /**
     * Builds one item per map entry. The value is docPath plus '#' plus the anchor name quoted as
     * a URI fragment. The description comes from the anchored element, and docURL is attached to
     * every item. An empty map returns the shared NO_LIST_ITEMS. Items stay in map iteration
     * order, so callers sort them.
     */
    protected SetAttribute.ListItem[] toItems(Anchors anchors, String docPath, URL docURL, Element hrefHolder) {
        Map<Anchor, Element> map = anchors.getMap();
        int nitems = map.size();
        SetAttribute.ListItem[] items;

        if (nitems == 0) {
            items = SetAttribute.NO_LIST_ITEMS;

        } else {
            items = new SetAttribute.ListItem[nitems];
            int i = 0;
            String value;
            String description;

            // An empty docPath gives just '#', so local values look like "#intro".
            String frag = docPath + "#";

            for (Map.Entry<Anchor, Element> entry: map.entrySet()) {
                String anchor = entry.getKey().name;
                Element anchoredElem = entry.getValue();
 
                value = frag + URIComponent.quoteFragment(anchor);
                description = SetAttribute.getElementDescription(anchoredElem);

                items[i++] = new SetAttribute.ListItem(value, description, docURL);
            }
        }
        return items;
    }

    /**
     * Prefix-dependent choices for the holder's own document and the other members of its document
     * set, built lazily and cached in the fields below.
     */
    protected class HrefChoices implements AutoCompletion.SlowChoices {
        protected final Element hrefHolder;
        protected final Document document;
        protected final URL docURL;
        protected final DocumentSet docSet;

        // Top and other *external* items (array slots) are sorted independently.
        protected SetAttribute.ListItem[] topItems;
        /**
         * Index where the document-path items start in topItems; the entries before it are local
         * #anchors.
         */
        protected int otherItemsOffset;
        // otherItemsList may be partially loaded:
        // null means not loaded yet.
        protected SetAttribute.ListItem[][] otherItemsList;
        
        public HrefChoices(Element hrefHolder, Document document, URL docURL,
                           DocumentSet docSet) {
            this.hrefHolder = hrefHolder;
            this.document = document;
            this.docURL = docURL;
            this.docSet = docSet;
        }
        
        @Override public void getChoices(String prefix, AutoCompletion.ChoiceList choiceList) {
            getChoices(prefix, choiceList, null);
        }

        @Override public void getChoices(String prefix, AutoCompletion.ChoiceList choiceList,
                                         ProgressMonitor monitor) {

            // An empty prefix gets the whole top list with first set to -1, without calling
            // minimalChoiceList.
            if (prefix.length() == 0) {
                choiceList.list = collectTopItems(monitor);
                choiceList.first = -1;
                return;
            }

            // For any other prefix, minimalChoiceList narrows collectItems' result against the
            // prefix into choiceList.
            AutoCompletion.minimalChoiceList(collectItems(prefix, monitor), prefix,
                                             choiceList);
        }

        protected SetAttribute.ListItem[] collectTopItems(ProgressMonitor monitor) {
            // Once built, the list is returned from the cache and the monitor is never started.
            if (topItems != null) {
                return topItems;
            }

            if (monitor != null) {
                monitor.start();
                monitor.stepCount(1);
                monitor.step(0); // 0 of 1
            }

            // finally stops the monitor even if collection throws.
            try {
                return doCollectTopItems(monitor);
            } finally {
                if (monitor != null) {
                    monitor.stop();
                }
            }
        }    

        /**
         * Builds topItems: local anchors with values like "#id", then one item per other set
         * member holding its relative path and no description. Example: 3 local anchors and
         * members a.xml, b.xml and c.xml, with docURL being b.xml, give otherItemsOffset 3 and 5
         * items. The last two hold the paths for a.xml and c.xml.
         */
        protected SetAttribute.ListItem[] doCollectTopItems(ProgressMonitor monitor) {
            LinkType[] linkTypes = LinkHandler.getLinkTypes(document);
            Anchors anchors = new Anchors();
            
            new Anchors.Collector().collect(document, linkTypes, true, anchors);

            topItems = HrefChoicesFactory.this.toItems(anchors, "", docURL, hrefHolder);
            otherItemsOffset = topItems.length;
            URL[] otherDocs = null;

            if (docSet != null) {
                URL[] memberURLs = docSet.getMemberURLs();
                // If this document is not in the member list, no other documents are offered.
                int mainURLindex = ArrayUtil.indexOf(memberURLs, docURL);

                if (mainURLindex < 0) {
                    otherDocs = null;
                } else {
                    otherDocs = ArrayUtil.removeAt(memberURLs, mainURLindex);
                }
            }

            int N = otherDocs == null? 0: otherDocs.length;
            // One null slot per other document; collectItems fills a slot the first time its
            // document is needed.
            otherItemsList = new SetAttribute.ListItem[N][];
            
            if (N > 0) {
                // A new array is needed because topItems holds exactly the local items, or the
                // shared empty array.
                SetAttribute.ListItem[] tmp = new SetAttribute.ListItem[otherItemsOffset+N];
                System.arraycopy(topItems, 0, tmp, 0, otherItemsOffset);
                
                for (int i = 0; i < N; ++i) {
                    URL otherDoc = otherDocs[i];
                     
                    String value = URLUtil.getRawRelativePath(otherDoc, docURL);
                    tmp[otherItemsOffset+i] = new SetAttribute.ListItem(value, null, otherDoc);
                }
                topItems = tmp;
            }

            // The two ranges are sorted separately, so local anchors stay before the document
            // paths and otherItemsOffset stays valid.
            if (otherItemsOffset > 1) {
                Arrays.sort(topItems, 0, otherItemsOffset);
            }

            if (N > 1) {
                Arrays.sort(topItems, otherItemsOffset, otherItemsOffset+N);
            }
            return topItems;
        }
        
        /**
         * For a non-empty prefix, picks the top list when it can match; otherwise it picks one
         * other document's anchors.
         */
        protected SetAttribute.ListItem[] collectItems(String prefix, ProgressMonitor monitor) {
            SetAttribute.ListItem[] items = collectTopItems(monitor);

            if (prefix.startsWith("#")) {
                // Meaning it's suffix is an anchor #anchor.
                // Hence local reference, hence all items (top) are fine.
                return items;
            }
            
            // If any document path starts with the prefix, such as "b" against "b.xml", the top
            // list is kept so that the path can be completed.
            for (int i = otherItemsOffset, count = items.length; i < count; ++i) {
                if (items[i].value.startsWith(prefix)) {
                    // There's at least one item starting with prefix, so items[]
                    // will be returned as is. Hence, it's fine.
                    return items;
                }
            }
            
            // Slot i of otherItemsList belongs to topItems[otherItemsOffset + i]; a prefix
            // "b.xml#s" selects the slot whose path is "b.xml".
            for (int i = 0, count = otherItemsList.length; i < count; ++i) {
                String startDoc = items[otherItemsOffset+i].value;

                if (prefix.startsWith(startDoc+"#")) {
                    SetAttribute.ListItem[] otherItems = otherItemsList[i];

                    if (otherItems == null) {
                        otherItems = collectOtherItems(startDoc, monitor);
                        otherItemsList[i] = otherItems;
                    }
                    return otherItems;
                }
            }

            // The prefix matches neither a path nor a "path#" form, so nothing is offered.
            return SetAttribute.NO_LIST_ITEMS;
        }

        /**
         * Resolves docPath against docURL; a malformed result gives an empty list without starting
         * the monitor.
         */
        protected SetAttribute.ListItem[] collectOtherItems(String docPath, ProgressMonitor monitor) {
            URL otherDocURL = null;
            try {
                otherDocURL = URLUtil.createURL(docURL, docPath);
            } catch (MalformedURLException e) {
            }

            if (otherDocURL == null) {
                return SetAttribute.NO_LIST_ITEMS;
            }

            if (monitor != null) {
                monitor.start();
                monitor.stepCount(1);
                monitor.step(0); // 0 of 1
            }

            try {
                return doCollectOtherItems(otherDocURL, docPath, monitor);
            } finally {
                if (monitor != null) {
                    monitor.stop();
                }
            }
        }

        /**
         * Unlike OtherHrefChoices, this goes through Anchors.getAnchors and so through the
         * document cache's entry property. An IOException yields an empty list.
         */
        protected SetAttribute.ListItem[] doCollectOtherItems(URL otherDocURL, String docPath,
                                                 ProgressMonitor monitor) {
            SetAttribute.ListItem[] items = null;
            LinkType[] linkTypes = LinkHandler.getLinkTypes(document);

            try {
                Anchors anchors = Anchors.getAnchors(otherDocURL, linkTypes);
                items = HrefChoicesFactory.this.toItems(anchors, docPath, otherDocURL, hrefHolder);
            } catch (IOException e) {
            }

            if (items == null) {
                items = SetAttribute.NO_LIST_ITEMS;
            } else {
                if (items.length > 1) {
                    Arrays.sort(items);
                }
            }
            return items;
        }
        
        /**
         * The list differs by prefix, as collectItems shows.
         */
        @Override public boolean choiceListDependsOnPrefix() { return true; }
    }
}
