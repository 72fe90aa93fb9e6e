/*
 * Base for Info placeholders that report actualType as their key instead of their own type; they
 * cannot be copied, loaded or saved.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.NamespaceToPrefixes;

import java.util.List;

//-----------------------------------------------------------------------

public abstract class InfoAlias extends Info {
    public final String actualType;

    protected InfoAlias(String actualType) {
        super();
        this.actualType = actualType;
    }

    public String getKey() {
        return actualType;
    }

    /**
     * Returns null instead of a copy.
     */
    public Info copy() {
        return null;
    }

    public boolean load(Element element, LoadContext loadContext,
                        List<LoadError> errors) {
        // Always returns false without reading the element; save likewise writes nothing.
        return false;
    }

    public boolean save(NamespaceToPrefixes n2p, Element parent) {
        return false;
    }
}
