/*
 * Keeps the schema location declared for each namespace and converts that list to and from
 * configuration XML. load walks the element's children: a location element holds pairs of
 * namespace URI and system id, and a noNamespaceLocation element holds one system id. A later
 * declaration for a namespace replaces an earlier one. A malformed or unknown child, or a schema
 * with no entries, ends load with false and one error. save writes noNamespaceLocation children
 * first, then one location element with all other pairs. getLocations builds a NamespaceURLPair
 * array lazily and caches it in pairs until load replaces the entries.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.load.NamespaceURLPair;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

public final class SchemaInfo extends Info {
    public static final class Entry {
        public final Namespace namespace;
        public final Location location;

        public Entry(Namespace namespace, Location location) {
            this.namespace = namespace;
            this.location = location;
        }

        /**
         * Equality compares namespaces by identity only and ignores the location, which lets
         * contains and remove in load find an existing entry for the same namespace.
         */
        @Override public boolean equals(Object obj) {
            if (obj != null && obj instanceof Entry) {
                return namespace == ((Entry) obj).namespace;
            }

            return false;
        }

        @Override public String toString() {
            return "\"" + namespace + "\" " + location;
        }
    }


    private Entry[] entries;
    /**
     * Cache built from entries by getLocations; it is set back to null wherever entries are
     * assigned so that it is rebuilt.
     */
    private NamespaceURLPair[] pairs;

    public SchemaInfo() {
        // With no entries, save writes nothing and returns false.
        this(new Entry[0]);
    }

    public SchemaInfo(Entry[] entries) {
        this.entries = entries;
        pairs = null;
    }

    @Override
    public SchemaInfo copy() {
        // The copy gets the same entries array by reference, not a clone.
        return new SchemaInfo(getEntries());
    }

    public Entry[] getEntries() {
        return entries;
    }

    public NamespaceURLPair[] getLocations() {
        if (pairs == null) {
            // Built once on first use; later calls return the same array until load or
            // construction resets pairs. The order of the entries is kept.
            int n = entries.length;
            pairs = new NamespaceURLPair[n];

            for (int i = 0; i < n; ++i) {
                Entry entry = entries[i];
                pairs[i] = new NamespaceURLPair(entry.namespace, entry.location.url);
            }
        }

        return pairs;
    }

    @Override
    public boolean load(Element elem, LoadContext context, List<LoadError> errors) {
        ArrayList<Entry> entriesList = new ArrayList<Entry>();

        for (Node child = elem.getFirstChild(); child != null; child = child.getNextSibling()) {

            if (child.getType() != Node.Type.ELEMENT) {
                continue;
            }

            Element e = (Element) child;
            Name name = e.getName();

            if (name == LOCATION_ELEMENT) {
                boolean invalid = false;

                String value = e.getText();
                if (value != null) {
                    // The text is split into tokens that must come in pairs. For example, "urn:a
                    // a.xsd urn:b b.xsd" gives 4 tokens and 2 entries, while 3 tokens or no tokens
                    // make the element invalid.
                    String[] ids = XMLText.splitList(value);
                    int k = ids.length;

                    if (k > 0 && (k % 2) == 0) {

                        for (int i = 0; i < k; i += 2) {
                            String namespace = ids[i];

                            String systemId = ids[i + 1];
                            Location location = null;
                            try {
                                // The system id is resolved against the element's base URL. A
                                // MalformedURLException leaves location null, and the check below
                                // reports that as an invalid element.
                                location = new Location(systemId,
                                                        e.getBaseURL());
                            } catch (MalformedURLException ignored) {}

                            if (location == null) {
                                invalid = true;
                                break;
                            }

                            Entry entry = new Entry(Namespace.get(namespace),
                                                    location);
                            // Removing the existing entry and then adding the new one moves it to
                            // the end, so the last declaration for a namespace wins and the list
                            // order follows last occurrences.
                            if (entriesList.contains(entry)) {
                                entriesList.remove(entry);
                            }
                            entriesList.add(entry);
                        }
                    } else {
                        invalid = true;
                    }
                } else {
                    invalid = true;
                }

                if (invalid) {
                    LoadError.add(errors, e, "invalidElement", "location");

                    return false;
                }
            } else if (name == NO_NAMESPACE_LOCATION_ELEMENT) {
                Location location = null;

                String systemId = e.getText();
                if (systemId != null) {
                    // Surrounding whitespace is trimmed, and blank text is treated like missing
                    // text.
                    systemId = systemId.trim();
                    if (systemId.length() > 0) {
                        try {
                            location = new Location(systemId, e.getBaseURL());
                        } catch (MalformedURLException ignored) {
                            location = null;
                        }
                    }
                }

                if (location == null) {
                    LoadError.add(errors, e, "invalidElement",
                                  "noNamespaceLocation");

                    return false;
                }

                Entry entry = new Entry(Namespace.NONE, location);
                if (entriesList.contains(entry)) {
                    entriesList.remove(entry);
                }
                entriesList.add(entry);
            } else {
                LoadError.add(errors, e, "unknownElement", name.localPart);

                return false;
            }
        }

        int n = entriesList.size();
        // A schema element with no valid entries, for example one that holds only text or
        // comments, is rejected.
        if (n == 0) {
            LoadError.add(errors, elem, "invalidElement", "schema");

            return false;
        }

        // entries is replaced only after every child has been accepted, so a failed load leaves
        // the previous entries and cached pairs untouched.
        entries = new Entry[n];
        entriesList.toArray(entries);
        pairs = null;

        return true;
    }

    @Override
    public boolean save(NamespaceToPrefixes n2p, Element parentElem) {
        if (entries.length == 0) {
            return false;
        }

        Element elem = new Element(SCHEMA_ELEMENT);
        parentElem.appendChild(elem);

        boolean withNamespace = false;

        // The first pass writes one noNamespaceLocation per entry without a namespace and notes
        // whether any entry has a namespace. Entries from load hold at most one such entry, but
        // the constructor accepts any array.
        for (int i = 0; i < entries.length; ++i) {
            Entry entry = entries[i];

            if (entry.namespace == Namespace.NONE) {
                Element child = new Element(NO_NAMESPACE_LOCATION_ELEMENT);
                elem.appendChild(child);

                child.appendChild(new Text(entry.location.systemId));
            } else {
                withNamespace = true;
            }
        }

        if (withNamespace) {
            StringBuilder buf = new StringBuilder();

            // The second pass builds a single "uri systemId uri systemId" list, the paired form
            // that load splits. The unresolved systemId is written rather than the resolved URL.
            for (int i = 0; i < entries.length; ++i) {
                Entry entry = entries[i];

                if (entry.namespace != Namespace.NONE) {
                    if (buf.length() > 0) {
                        buf.append(' ');
                    }

                    buf.append(entry.namespace.uri);
                    buf.append(' ');
                    buf.append(entry.location.systemId);
                }
            }

            Element child = new Element(LOCATION_ELEMENT);
            elem.appendChild(child);

            child.appendChild(new Text(buf.toString()));
        }

        return true;
    }

    public static final Name LOCATION_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "location");
    public static final Name NO_NAMESPACE_LOCATION_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "noNamespaceLocation");
    public static final Name SCHEMA_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "schema");
}
