/*
 * Supplies the TEI namespace as a constant, obtained once through Namespace.get.
 */
package com.obdelio.xmleditext.tei;

import com.obdelio.xml.name.Namespace;

public interface Constants {
    public final static Namespace TEI_NS = Namespace.get("http://www.tei-c.org/ns/1.0");
}
