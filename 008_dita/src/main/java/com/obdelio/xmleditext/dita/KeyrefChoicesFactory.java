/*
 * Supplies attribute-value autocompletion for keyrefs. createChoices gives no choices unless the
 * element's document has a source URL and a document-set property that also implements
 * KeyDefinitions. KeyrefChoices then offers every key for an empty prefix, the key list filtered
 * by prefix when some key starts with it, or, for a prefix of the form "key/...", "key/id" entries
 * built from the anchors of the topic the key points to. The key list is computed once per
 * KeyrefChoices, anchor lists are cached per key, and the slow lookups report to an optional
 * ProgressMonitor.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.ditac.preprocess.KeyDefinition;
import com.obdelio.guiutil.AutoCompletion;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.ProgressMonitor;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.cmd.attribute.SetAttribute;
import com.obdelio.xmleditapp.docset.DocumentSet;
import com.obdelio.xmleditapp.linktype.Anchor;
import com.obdelio.xmleditapp.linktype.Anchors;
import com.obdelio.xmleditapp.linktype.LinkHandler;
import com.obdelio.xmleditapp.linktype.LinkType;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class KeyrefChoicesFactory implements SetAttribute.ChoicesFactory {
    public KeyrefChoicesFactory() {
    }

    /**
     * Defaults to true, set at the field declaration.
     */
    public void setAllowAnyValue(boolean allowAnyValue) {
        this.allowAnyValue = allowAnyValue;
    }
    
    public boolean allowAnyValue() {
        return allowAnyValue;
    }

    /**
     * Tells SetAttribute that whitespace is not accepted in these values.
     */
    public boolean allowWhitespace() {
        return false;
    }

    public AutoCompletion.Choices createChoices(Element element, Name name,
                                                boolean slowList) {
        Document doc = element.getDocument();
        if (doc == null) {
            return null;
        }

        URL docURL = doc.getSourceURL();
        if (docURL == null) {
            return null;
        }

        DocumentSet docSet = (DocumentSet)
            doc.getProperty(com.obdelio.xmleditapp.docset.Constants.DOCUMENT_SET_PROPERTY);
        // Only a document set that also implements KeyDefinitions can list keys; otherwise null is
        // returned, meaning no choices.
        if (docSet == null || !(docSet instanceof KeyDefinitions)) {
            return null;
        }

        return new KeyrefChoices(doc, docURL, (KeyDefinitions) docSet, element);
    }

    private boolean allowAnyValue = true;

    public static final class KeyrefChoices
        implements AutoCompletion.SlowChoices {
        public KeyrefChoices(Document doc, URL docURL,
                             KeyDefinitions keyDefinitions, Element keyContext) {
            this.doc = doc;
            this.docURL = docURL;
            this.keyDefinitions = keyDefinitions;
            this.keyContext = keyContext;
        }

        /**
         * The returned list changes with the prefix, so callers have to ask again when the prefix
         * changes.
         */
        public boolean choiceListDependsOnPrefix() {
            return true;
        }

        public void getChoices(String prefix, AutoCompletion.ChoiceList result) {
            getChoices(prefix, result, null);
        }

        public void getChoices(String prefix, AutoCompletion.ChoiceList result,
                               ProgressMonitor monitor) {
            SetAttribute.ListItem[] items;

            // An empty prefix lists every key and leaves first at -1.
            if (prefix.length() == 0) {
                items = getKeyItems(monitor);
                result.list = items;
                result.first = -1;
                return;
            }

            items = getKeyrefItems(prefix, monitor);
            int n = items.length;
            if (n == 0) {
                result.list = items;
                result.first = -1;
                return;
            }

            // Example: with keys "abc", "abd" and "x" and prefix "ab", getKeyrefItems returns all
            // three, the loop keeps two, the array is trimmed to length 2, and first becomes 0.
            SetAttribute.ListItem[] filtered = new SetAttribute.ListItem[n];
            int j = 0;

            for (int i = 0; i < n; ++i) {
                SetAttribute.ListItem item = items[i];
                if (item.value.startsWith(prefix))
                    filtered[j++] = item;
            }
        
            if (j != n) {
                SetAttribute.ListItem[] trimmed = new SetAttribute.ListItem[j];
                System.arraycopy(filtered, 0, trimmed, 0, j);
                filtered = trimmed;
            }

            result.list = filtered;
            result.first = (j > 0)? 0 : -1;
        }

        /**
         * Computed on the first call only; the monitor shows a single step while that happens and
         * is stopped in finally even if the lookup throws.
         */
        private SetAttribute.ListItem[] getKeyItems(ProgressMonitor monitor) {
            if (keyItems == null) {
                if (monitor != null) {
                    monitor.start();
                    monitor.stepCount(1);
                    monitor.step(0);
                }

                try {
                    keyItems = doGetKeyItems();
                } finally {
                    if (monitor != null)
                        monitor.stop();
                }
            }

            return keyItems;
        }

        private SetAttribute.ListItem[] doGetKeyItems() {
            KeyDefinition[] keyDefs = keyDefinitions.getKeyDefinitions(keyContext);
            int n = keyDefs.length;

            SetAttribute.ListItem[] result;
            if (n == 0) {
                result = SetAttribute.NO_LIST_ITEMS;
            } else {
                result = new SetAttribute.ListItem[n];

                for(int i = 0; i < n; ++i) {
                    KeyDefinition keyDef = keyDefs[i];

                    // A key with an href is described by the path of its URL relative to this
                    // document, falling back to the raw href; a text-only key shows its quoted
                    // text; a key with neither gets a null description.
                    String description = null;
                    String href = keyDef.getHref();
                    String text = keyDef.getText();

                    if (href != null) {
                        URL url = keyDef.getURL();
                        if (url != null)
                            description = URLUtil.getRawRelativePath(url, docURL);
                        if (description == null || description.length() == 0)
                            description = href;

                    } else if (text != null) {
                        int len = text.length();
                        // Example: a 40-character text keeps its first 13 characters, an ellipsis
                        // and its last 14, giving 28 characters.
                        if (len > 28)
                            text = text.substring(0, 13) + '\u2026' +
                                text.substring(len - 14, len);
                        description = '\"' + text + '\"';
                    } 

                    result[i] = new SetAttribute.ListItem(keyDef.key, description);
                }
            }

            // Sorted into the natural order of SetAttribute.ListItem.
            if (n > 1)
                Arrays.sort(result);

            return result;
        }

        private SetAttribute.ListItem[] getKeyrefItems(String prefix,
                                                       ProgressMonitor monitor) {
            // Both loops scan the full key list; the first returns the unfiltered array, which
            // getChoices then filters by prefix.
            SetAttribute.ListItem[] keys = getKeyItems(monitor);
            int n = keys.length;

            // 1. key only: return all keys.

            for (int i = 0; i < n; ++i) {
                SetAttribute.ListItem item = keys[i];
                if (item.value.startsWith(prefix))
                    return keys;
            }

            // 2. key/topicId: return topicId and all anchors defined within.

            for (int i = 0; i < n; ++i) {
                SetAttribute.ListItem item = keys[i];
                // Example: for key "intro" and prefix "intro/s", the prefix starts with "intro/",
                // so the anchors under that key are listed.
                String keyPrefix = item.value + '/';

                if (prefix.startsWith(keyPrefix)) {
                    return keyToItems(item.value, monitor);
                }
            }

            // 3. Invalid prefix for keyref.
            return SetAttribute.NO_LIST_ITEMS;
        }

        // Key refinements of key --i.e. key/* of "key"-- indexed by key.
        // Value: An array of SetAttribute.ListItem's.
        private HashMap<String,SetAttribute.ListItem[]> keyToItems;

        /**
         * Results are cached per key, empty ones included, so a key that gives nothing is not
         * looked up again. The key's URL must carry a fragment naming the topic; a URL without one
         * gives no items.
         */
        private SetAttribute.ListItem[] keyToItems(String key,
                                                   ProgressMonitor monitor) {
            if (keyToItems == null)
                keyToItems = new HashMap<String,SetAttribute.ListItem[]>();

            SetAttribute.ListItem[] items = keyToItems.get(key);
            if (items != null)
                return items;

            KeyDefinition keyDef = keyDefinitions.getKeyDefinition(key, keyContext);
            if (keyDef != null) {
                URL url = keyDef.getURL();
                if (url != null) {
                    String topicId = URLUtil.getFragment(url);
                    if (topicId != null) {
                        // The fragment is removed so that anchors are read from the whole topic
                        // file.
                        URL topicURL = URLUtil.setFragment(url, null);

                        items = getKeyrefItems(key, topicURL, topicId, monitor);
                    }
                }
            }               

            if (items == null)
                items = SetAttribute.NO_LIST_ITEMS;

            keyToItems.put(key, items);
            return items;
        }

        private SetAttribute.ListItem[] getKeyrefItems(String key,
                                                       URL topicURL,
                                                       String topicId,
                                                       ProgressMonitor monitor) {
            if (monitor != null) {
                monitor.start();
                monitor.stepCount(1);
                monitor.step(0);
            }

            try {
                return doGetKeyrefItems(key, topicURL, topicId);
            } finally {
                if (monitor != null)
                    monitor.stop();
            }
        }

        /**
         * An IOException while reading the anchors leaves result null, which becomes an empty
         * list.
         */
        private SetAttribute.ListItem[] doGetKeyrefItems(String key,
                                                         URL topicURL,
                                                         String topicId) {
            SetAttribute.ListItem[] result = null;
            
            LinkType[] linkTypes = LinkHandler.getLinkTypes(doc);

            try {
                Anchors xrefAnchors = Anchors.getAnchors(topicURL, linkTypes);
                result = toItems(xrefAnchors, topicId, key);
            } catch (IOException e) {
                ;
            }

            if (result == null) {
                result = SetAttribute.NO_LIST_ITEMS;
            } else if (result.length > 1) {
                Arrays.sort(result);
            }

            return result;
        }

        /**
         * Turns each anchor named "topicId/suffix" into "key/suffix", described by its element;
         * anchors of other topics and the bare "topicId/" itself are skipped. Example: with
         * topicId "t1" and key "intro", anchor "t1/fig1" becomes "intro/fig1". The array is sized
         * for every anchor and trimmed to the number kept.
         */
        private static SetAttribute.ListItem[] toItems(Anchors anchors,
                                                       String topicId, String key) {
            Map m = anchors.getMap();
            int n = m.size();

            SetAttribute.ListItem[] result;
            if (n == 0) {
                result = SetAttribute.NO_LIST_ITEMS;
            } else {
                result = new SetAttribute.ListItem[n];
            
                int j = 0;
                String topicIdPrefix = topicId + '/';
                int len = topicIdPrefix.length();
                String keyPrefix = key + '/';

                for(Iterator it = m.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry entry = (Map.Entry) it.next();
                    Anchor anchor = (Anchor) entry.getKey();
                    String name = anchor.name;

                    if (name.startsWith(topicIdPrefix)) {
                        String suffix = name.substring(len);
                        if (suffix.length() > 0) {
                            Element element = (Element) entry.getValue();

                            result[j++] =
                                new SetAttribute.ListItem(keyPrefix + suffix,
                                                          SetAttribute.getElementDescription(element));
                        }
                    }
                }

                if (j != result.length)
                    result = ArrayUtil.trimToSize(result, j);
            }

            return result;
        }

        private final Document doc;
        private final URL docURL;
        private final KeyDefinitions keyDefinitions;
        private final Element keyContext;

        /**
         * Lazily filled by getKeyItems and kept for the life of this object.
         */
        private SetAttribute.ListItem[] keyItems;
    }
}
