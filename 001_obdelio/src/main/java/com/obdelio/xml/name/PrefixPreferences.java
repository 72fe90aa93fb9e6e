package com.obdelio.xml.name;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The prefix preferred for each namespace, and possibly a default namespace. A namespace has at
 * most one preferred prefix and a prefix is preferred for at most one namespace. Its text form
 * is one namespace declaration a line, for example <code>xmlns:p="uri"</code>.
 * <p>Thread-safe, because {@link #INSTANCE} is shared.
 */
public final class PrefixPreferences implements NamespacePrefixMap {
    /** The preferences shared by documents that have none of their own. */
    public static final PrefixPreferences INSTANCE = new PrefixPreferences();

    private final LinkedHashMap<Namespace, PrefixEntry> entries =
        new LinkedHashMap<Namespace, PrefixEntry>();
    private Namespace defaultNamespace;

    public PrefixPreferences() {
    }

    /**
     * Same as the constructor without arguments followed by {@link #add(PrefixEntry[], boolean)}.
     */
    public PrefixPreferences(PrefixEntry[] entries, boolean includeDefault) {
        add(entries, includeDefault);
    }

    public synchronized PrefixPreferences copy() {
        PrefixPreferences copy = new PrefixPreferences();
        copy.entries.putAll(entries);
        copy.defaultNamespace = defaultNamespace;
        return copy;
    }

    /**
     * Makes prefix the preferred prefix of namespace. Returns the entry of namespace: the one
     * already there if namespace has a preferred prefix, else the one added. Returns null, adding
     * nothing, when prefix is empty, is not an NCName, starts with "xml", or is already preferred
     * for another namespace, or when namespace is no namespace, XML or XMLNS.
     */
    public synchronized PrefixEntry add(Namespace namespace, String prefix) {
        PrefixEntry entry = entries.get(namespace);
        if (entry != null) {
            return entry;
        }

        if (namespace == Namespace.NONE || namespace == Namespace.XML ||
            namespace == Namespace.XMLNS || !Name.isNCName(prefix) ||
            prefix.regionMatches(true, 0, "xml", 0, 3) ||
            prefixToNamespace(prefix) != null) {
            return null;
        }

        entry = new PrefixEntry(prefix, namespace);
        entries.put(namespace, entry);
        return entry;
    }

    /**
     * Adds each entry as {@link #add(Namespace, String)} does. An entry having the empty prefix
     * sets the default namespace when includeDefault is true and is skipped otherwise.
     */
    public synchronized void add(PrefixEntry[] list, boolean includeDefault) {
        for (PrefixEntry entry : list) {
            if (entry.prefix.length() == 0) {
                if (includeDefault) {
                    setDefaultNamespace(entry.namespace);
                }
            } else {
                add(entry.namespace, entry.prefix);
            }
        }
    }

    /**
     * Removes the preferred prefix of namespace and, if namespace is the default namespace,
     * the default namespace. Returns true if something was removed.
     */
    public synchronized boolean remove(Namespace namespace) {
        boolean removed = (entries.remove(namespace) != null);
        if (defaultNamespace == namespace) {
            defaultNamespace = null;
            removed = true;
        }
        return removed;
    }

    public synchronized void clear() {
        entries.clear();
        defaultNamespace = null;
    }

    /**
     * Returns the preferred prefixes, in the order they were added; the default namespace is not
     * included.
     */
    public synchronized PrefixEntry[] getAll() {
        return entries.values().toArray(PrefixEntry.EMPTY_LIST);
    }

    /** Returns the default namespace; may be null. */
    public synchronized Namespace getDefaultNamespace() {
        return defaultNamespace;
    }

    /** Sets the default namespace; null or no namespace means none. */
    public synchronized void setDefaultNamespace(Namespace namespace) {
        defaultNamespace = (namespace == Namespace.NONE) ? null : namespace;
    }

    // -----------------------------------------------------------------------
    // NamespacePrefixMap
    // -----------------------------------------------------------------------

    /**
     * "" gives the default namespace (null if there is none) and "xml" the XML namespace.
     */
    public synchronized Namespace prefixToNamespace(String prefix) {
        if (prefix.length() == 0) {
            return defaultNamespace;
        }
        if ("xml".equals(prefix)) {
            return Namespace.XML;
        }
        for (Map.Entry<Namespace, PrefixEntry> e : entries.entrySet()) {
            if (e.getValue().prefix.equals(prefix)) {
                return e.getKey();
            }
        }
        return null;
    }

    /**
     * For the default namespace, "" comes first, followed by its preferred prefix if any.
     */
    public synchronized String[] namespaceToPrefixes(Namespace namespace) {
        if (namespace == Namespace.XML) {
            return XML_PREFIXES;
        }
        ArrayList<String> prefixes = new ArrayList<String>(2);
        if (namespace == defaultNamespace) {
            prefixes.add("");
        }
        PrefixEntry entry = entries.get(namespace);
        if (entry != null) {
            prefixes.add(entry.prefix);
        }
        return prefixes.isEmpty() ? null : prefixes.toArray(new String[prefixes.size()]);
    }

    /**
     * Returns one namespace declaration a line, the default namespace first.
     */
    @Override
    public synchronized String toString() {
        StringBuilder buffer = new StringBuilder();
        if (defaultNamespace != null) {
            buffer.append(new PrefixEntry("", defaultNamespace));
        }
        for (PrefixEntry entry : entries.values()) {
            if (buffer.length() > 0) {
                buffer.append('\n');
            }
            buffer.append(entry);
        }
        return buffer.toString();
    }
}
