/*
 * Holds the name and the public and system identifiers of a notation declaration, all set once by
 * the constructor.
 */
package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.name.Name;

import java.io.Serializable;

/**
 * An xs:notation declaration.
 */
public final class Notation implements Serializable {
    public final Name name;
    public final String publicId;
    public final String systemId;

    public Notation(Name name, String publicId, String systemId)
    {
        this.name = name;
        this.publicId = publicId;
        this.systemId = systemId;
    }
}
