/*
 * Collects the prefix-to-namespace bindings in scope at an element by walking up from it and
 * reading the prefixes declared on each ancestor, where the innermost declaration of a prefix
 * wins. The prefixes declared on an element that sits directly under a document are stored once as
 * a property of that document. Any element in that document with no declared prefixes on its own
 * ancestor chain reuses that stored instance. The result also serves as a PrefixToNamespace for
 * name resolution.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.util.LinearHashtable;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.name.PrefixToNamespace;

final class CapturedPrefixes
    extends LinearHashtable<String,Namespace>
    implements PrefixToNamespace
{
    /**
     * Capacity 5; xml is bound first, so a later declaration of the xml prefix is skipped by the
     * containsKey check in addPrefixes.
     */
    private CapturedPrefixes() {
        super(5);

        put("xml", Namespace.XML);
        // Note: put("", Namespace.NONE) is done in capture().
    }

    /**
     * Walks upward until it reaches the element directly under a document, or a detached root. The
     * document's shared instance is used only when no lower element declared prefixes; otherwise
     * the root's prefixes are added to the private instance.
     */
    public static CapturedPrefixes capture(Element element) {
        CapturedPrefixes shared = null;
        Element current = element;

        while(current != null) {
            Tree parent = current.getParent();
            if(parent == null || parent.getType() != Node.Type.DOCUMENT) {
                shared = addPrefixes(current, shared);
                current = (Element) parent;
            } else {
                if(shared == null) {
                    // This instance is shared among all configuration trees
                    // belonging to the same Document.

                    shared = (CapturedPrefixes) parent.getProperty(PROP_NAME);

                    if(shared == null) {
                        shared = new CapturedPrefixes();
                        addPrefixes(current, shared);
                        parent.putProperty(PROP_NAME, shared);
                    }
                } else {
                    addPrefixes(current, shared);
                }

                break;
            }
        }

        if(shared == null) {
            shared = new CapturedPrefixes();
        }

        // With no declaration for the empty prefix, the default namespace is NONE.
        if(!shared.containsKey("")) {
            shared.put("", Namespace.NONE);
        }

        return shared;
    }

    private static CapturedPrefixes addPrefixes(Element e,
                                                CapturedPrefixes shared) {
        PrefixEntry[] a = (PrefixEntry[])
            e.getProperty(com.obdelio.xml.doc.Constants.DECLARED_PREFIXES_PROPERTY);

        if(a != null) {
            if(shared == null) {
                shared = new CapturedPrefixes();
            }

            for(PrefixEntry entry : a) {
                // Accept only the innermost definition for a prefix.
                if(!shared.containsKey(entry.prefix)) {
                    shared.put(entry.prefix, entry.namespace);
                }
            }
        }

        return shared;
    }

    /**
     * Document property that holds the shared instance.
     */
    private static final Name PROP_NAME =
        Name.get(com.obdelio.xml.doc.Constants.PROPERTY_NAMESPACE,
                 "SHARED_CAPTURED_PREFIXES");

    // ---

    @Override
    public Namespace prefixToNamespace(String prefix) {
        return get(prefix);
    }

    /**
     * Reads the backing table as alternating key and value slots, where a null key marks an empty
     * slot.
     */
    public PrefixEntry[] getPrefixEntries() {
        PrefixEntry[] a = new PrefixEntry[size()];

        int j = 0;
        int len = table.length;

        for(int i = 0; i < len; i += 2) {
            String prefix = (String) table[i];

            if(prefix != null) {
                a[j++] = new PrefixEntry(prefix, (Namespace) table[i+1]);
            }
        }

        return a;
    }

    /**
     * Lists each binding in the form of an xmlns attribute, with the empty prefix shown as bare
     * xmlns.
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("CapturedPrefixes#");
        b.append(Integer.toString(System.identityHashCode(this), 36));
        b.append(" {\n");

        for(PrefixEntry e : getPrefixEntries()) {
            b.append("  xmlns");

            if(e.prefix.length() > 0) {
                b.append(':');
                b.append(e.prefix);
            }

            b.append("=\"");
            b.append(e.namespace.uri);
            b.append("\"\n");
        }

        b.append('}');

        return b.toString();
    }

    // ---

    private static final long serialVersionUID = -1L;
}
