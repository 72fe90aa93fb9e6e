package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.sxpath.XPath;

import java.io.Serializable;

/**
 * An xs:unique, xs:key or xs:keyref of an element declaration.
 */
public final class IdentityConstraint implements Serializable {
    public enum Type {
        UNIQUE,
        KEY,
        KEYREF
    }

    public final Type type;
    public final Name name;
    public final XPath selector;
    public final XPath[] fields;
    /** The key or unique a keyref refers to; null for the others. */
    public final Name referencedKey;

    public IdentityConstraint(Type type, Name name, XPath selector, XPath[] fields,
                              Name referencedKey)
    {
        this.type = type;
        this.name = name;
        this.selector = selector;
        this.fields = fields;
        this.referencedKey = referencedKey;
    }
}
