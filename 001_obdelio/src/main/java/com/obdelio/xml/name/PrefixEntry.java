package com.obdelio.xml.name;

import java.io.Serializable;

/**
 * A prefix bound to a namespace; the empty prefix stands for the default namespace. Serializable,
 * as a part of the compiled schemas; sorted by prefix, then namespace URI, as the web server sends
 * them to its clients.
 */
public final class PrefixEntry implements Serializable, Comparable<PrefixEntry> {
    public static final PrefixEntry[] EMPTY_LIST = new PrefixEntry[0];

    public final String prefix;
    public final Namespace namespace;

    public PrefixEntry(String prefix, Namespace namespace) {
        this.prefix = prefix;
        this.namespace = namespace;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof PrefixEntry)) {
            return false;
        }
        PrefixEntry entry = (PrefixEntry) other;
        return prefix.equals(entry.prefix) && namespace == entry.namespace;
    }

    @Override
    public int compareTo(PrefixEntry other) {
        int diff = prefix.compareTo(other.prefix);
        return (diff != 0) ? diff : namespace.uri.compareTo(other.namespace.uri);
    }

    @Override
    public int hashCode() {
        return prefix.hashCode() ^ namespace.hashCode();
    }

    /**
     * Returns the declaration of this entry, for example <code>xmlns:p="uri"</code>.
     */
    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder("xmlns");
        if (prefix.length() > 0) {
            buffer.append(':').append(prefix);
        }
        buffer.append("=\"");
        Name.escapeAttribute(namespace.uri, buffer);
        buffer.append('"');
        return buffer.toString();
    }
}
