package com.obdelio.xml.name;

/**
 * Maps a namespace to the prefixes bound to it.
 */
public interface NamespaceToPrefixes {
    /**
     * Returns the prefixes bound to namespace, the preferred one first ("" standing for the
     * default namespace), or null when none is bound.
     */
    String[] namespaceToPrefixes(Namespace namespace);
}
