package com.obdelio.xml.name;

/**
 * A two-way map between namespace prefixes and namespaces.
 */
public interface NamespacePrefixMap extends PrefixToNamespace, NamespaceToPrefixes {
    /**
     * The prefixes of the XML namespace, which is bound without being declared.
     */
    String[] XML_PREFIXES = { "xml" };
}
