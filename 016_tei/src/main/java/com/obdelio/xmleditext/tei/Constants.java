package com.obdelio.xmleditext.tei;

import com.obdelio.xml.name.Namespace;

/**
 * Constants used throughout this plugin.
 */
public interface Constants
{
    /**
     * The TEI namespace; every element name in this plugin is built from it.
     */
    Namespace TEI_NS = Namespace.get("http://www.tei-c.org/ns/1.0", "tei");
}
