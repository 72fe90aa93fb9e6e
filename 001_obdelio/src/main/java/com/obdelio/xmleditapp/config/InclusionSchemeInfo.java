/*
 * Keeps an ordered list of inclusion schemes from the configuration, each named or unnamed, and
 * writes them back out. load can add a scheme, replace a named one in place, or remove a named one
 * when the element has no class child. getXInclusionSchemes builds an array of the non-null
 * schemes on first use and caches it. putEntry and removeEntry clear that cache whenever the list
 * changes.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.util.ArrayUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.XInclusionScheme;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;

import java.util.ArrayList;
import java.util.List;

//-----------------------------------------------------------------------

public final class InclusionSchemeInfo extends Info {
    //--------------------------------------------------------------------

    public static final class Entry {
        /**
         * May be null for an unnamed scheme.
         */
        public final String name;
        public final XInclusionScheme inclusionScheme;

        public Entry(String name, XInclusionScheme inclusionScheme) {
            super();
            this.name = name;
            this.inclusionScheme = inclusionScheme;
        }

        /**
         * Two named entries are equal when their names match; if either is unnamed, only the same
         * object is equal.
         */
        public boolean equals(Object obj) {
            if (obj != null && obj instanceof Entry) {
                Entry e = (Entry) obj;
                return (name != null && e.name != null) ? name.equals(e.name)
                    : (this == e);
            } else {
                return false;
            }
        }
    }

    //--------------------------------------------------------------------

    public static final Entry[] NO_ENTRIES = new Entry[0];

    private ArrayList<Entry> entryList = new ArrayList<Entry>();
    /**
     * Cache for getXInclusionSchemes; null means it must be rebuilt from entryList.
     */
    private XInclusionScheme[] inclusionSchemes;

    //--------------------------------------------------------------------

    public InclusionSchemeInfo() {
        this(null);
    }

    /**
     * Entries are added as given, with no check for duplicate names.
     */
    public InclusionSchemeInfo(Entry[] entries) {
        if (entries != null) {
            for (Entry entry : entries) {
                entryList.add(entry);
            }
        }
    }

    /**
     * The copy shares the Entry objects but starts with an empty cache.
     */
    public InclusionSchemeInfo copy() {
        return new InclusionSchemeInfo(getEntries());
    }

    //--------------------------------------------------------------------

    public Entry[] getEntries() {
        // An empty list returns the shared NO_ENTRIES array itself; otherwise a new array is
        // returned.
        return entryList.toArray(NO_ENTRIES);
    }

    public XInclusionScheme[] getXInclusionSchemes() {
        // Entries with a null scheme are skipped. For example, three entries whose middle scheme
        // is null give k = 2 and an array of length 2.
        if (inclusionSchemes == null) {
            int n = entryList.size();
            inclusionSchemes = new XInclusionScheme[n];

            int k = 0;
            for (int i = 0; i < n; ++i) {
                Entry entry = entryList.get(i);

                if (entry.inclusionScheme != null) {
                    inclusionSchemes[k++] = entry.inclusionScheme;
                }
            }

            if (k != n) {
                inclusionSchemes = ArrayUtil.trimToSize(inclusionSchemes, k);
            }
        }

        // The same cached array is returned until the list changes, so callers share it.
        return inclusionSchemes;
    }

    //--------------------------------------------------------------------

    public boolean load(Element root, LoadContext loadContext,
                        List<LoadError> errors) {
        // An inclusionScheme may be left unnamed.

        String name = root.getTokenAttribute(NAME_ATTRIBUTE, null);
        // An absent name is allowed, but a present empty one is rejected.
        if (name != null && name.length() == 0) {
            LoadError.add(errors, root, "invalidAttribute", "name");
            return false;
        }

        XInclusionScheme inclusionScheme = null;

        // ---

        // Accept <class> subelement iff (a) present and (b) it is the first
        // element. So <class> is the first subelement iff present.

        Element classElement = root.getChildElement(0);

        // Only the first child element is examined as a class element.
        if (classElement != null && classElement.getName() == CLASS_ELEMENT) {
            inclusionScheme =
                InfoUtil.parseInstance(classElement, true, false, null,
                                       XInclusionScheme.class, errors);
            if (inclusionScheme == null) {
                return false;
            }
        }

        if (inclusionScheme == null) {
            if (name != null) {
                // A named element without a class removes the earlier entry of that name, and does
                // nothing if none exists.
                removeEntry(name);
            } else {
                // An element with neither a name nor a class has no meaning, so it is reported.
                LoadError.add(errors, root, "invalidElement",
                              "inclusionScheme");
                return false;
            }
        } else {
            putEntry(name, inclusionScheme);
        }

        return true;
    }

    private void removeEntry(String name) {
        int i = indexOfEntry(name);
        if (i < 0) {
            return;
        }

        entryList.remove(i);
        inclusionSchemes = null;
    }

    private int indexOfEntry(String name) {
        for (int i = 0, n = entryList.size(); i < n; ++i) {
            // Calling equals on the argument keeps null entry names safe, and unnamed entries
            // never match.
            if (name.equals(entryList.get(i).name)) {
                return i;
            }
        }

        return -1;
    }

    private void putEntry(String name, XInclusionScheme inclusionScheme) {
        int i;

        if (name != null && (i = indexOfEntry(name)) >= 0) {
            // A same-named entry is replaced at its existing index, so its position is kept;
            // unnamed entries are always appended.
            entryList.set(i, new Entry(name, inclusionScheme));
        } else {
            entryList.add(new Entry(name, inclusionScheme));
        }

        inclusionSchemes = null;
    }

    //--------------------------------------------------------------------

    public boolean save(NamespaceToPrefixes n2p, Element parent) {
        int n = entryList.size();

        // With no entries, nothing is appended and false is returned.
        if (n == 0) {
            return false;
        }

        for (int i = 0; i < n; ++i) {
            Entry entry = entryList.get(i);
            parent.appendChild(inclusionSchemeElement(
                                   entry.name, entry.inclusionScheme));
        }

        return true;
    }

    private static final Element inclusionSchemeElement(
        String name, XInclusionScheme inclusionScheme) {

        Element root = new Element(Name.get(Namespace.CONFIGURATION,
                                            "inclusionScheme"));

        // The name attribute is left out for unnamed entries, so they reload as unnamed.
        if (name != null) {
            root.putAttribute(NAME_ATTRIBUTE, name);
        }
        if (inclusionScheme != null) {
            InfoUtil.saveInstance(inclusionScheme, root);
        }
        return root;
    }
}
