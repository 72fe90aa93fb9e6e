package com.obdelio.xml.name;

/**
 * Maps a namespace prefix to the namespace it is bound to.
 */
public interface PrefixToNamespace {
    /**
     * Returns the namespace bound to prefix ("" being the default namespace), or null when the
     * prefix is not bound.
     */
    Namespace prefixToNamespace(String prefix);
}
