package com.obdelio.xml.name;

/**
 * A fixed list of prefix entries used as a prefix map. The first entry for a prefix (or a
 * namespace) wins; "xml" is always bound to the XML namespace.
 */
public final class PrefixEntries implements NamespacePrefixMap {
    private final PrefixEntry[] entries;

    public PrefixEntries(PrefixEntry[] entries) {
        this.entries = entries.clone();
    }

    public Namespace prefixToNamespace(String prefix) {
        for (PrefixEntry entry : entries) {
            if (entry.prefix.equals(prefix)) {
                return entry.namespace;
            }
        }
        return "xml".equals(prefix) ? Namespace.XML : null;
    }

    public String[] namespaceToPrefixes(Namespace namespace) {
        String[] prefixes = null;
        for (PrefixEntry entry : entries) {
            if (entry.namespace == namespace &&
                prefixToNamespace(entry.prefix) == namespace) {
                if (prefixes == null) {
                    prefixes = new String[] { entry.prefix };
                } else {
                    String[] more = new String[prefixes.length + 1];
                    System.arraycopy(prefixes, 0, more, 0, prefixes.length);
                    more[prefixes.length] = entry.prefix;
                    prefixes = more;
                }
            }
        }
        if (prefixes == null && namespace == Namespace.XML) {
            return XML_PREFIXES;
        }
        return prefixes;
    }
}
