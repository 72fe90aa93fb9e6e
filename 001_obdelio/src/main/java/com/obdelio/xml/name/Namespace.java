package com.obdelio.xml.name;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A namespace, identified by its URI. Namespaces are interned: there is a single instance for a
 * given URI, so they are compared with <code>==</code>.
 */
public final class Namespace implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final ConcurrentHashMap<String, Namespace> INTERNED =
        new ConcurrentHashMap<String, Namespace>();

    /** No namespace at all (empty URI). */
    public static final Namespace NONE = get("");
    /** Stands for any namespace in a name pattern. */
    public static final Namespace ANY_NAMESPACE = get("*");

    public static final Namespace XML =
        get("http://www.w3.org/XML/1998/namespace");
    public static final Namespace XMLNS = get("http://www.w3.org/2000/xmlns/");
    public static final Namespace XSI =
        get("http://www.w3.org/2001/XMLSchema-instance");
    public static final Namespace XSD = get("http://www.w3.org/2001/XMLSchema");
    public static final Namespace XLINK = get("http://www.w3.org/1999/xlink");
    public static final Namespace XHTML = get("http://www.w3.org/1999/xhtml");
    public static final Namespace SVG = get("http://www.w3.org/2000/svg");
    public static final Namespace MATHML = get("http://www.w3.org/1998/Math/MathML");
    public static final Namespace DOCBOOK = get("http://docbook.org/ns/docbook");
    public static final Namespace RNG = get("http://relaxng.org/ns/structure/1.0");
    public static final Namespace SCHEMATRON =
        get("http://purl.oclc.org/dsdl/schematron");
    /** The namespace of the editor's configuration files. */
    public static final Namespace CONFIGURATION =
        get("http://www.obdelio.com/xmleditor/schema/configuration");

    /** The URI of this namespace; "" for {@link #NONE}. */
    public final String uri;

    /*package*/ final transient ConcurrentHashMap<String, Name> names =
        new ConcurrentHashMap<String, Name>();

    private Namespace(String uri) {
        this.uri = uri;
    }

    /**
     * Returns the unique namespace having this URI.
     */
    public static Namespace get(String uri) {
        Namespace namespace = INTERNED.get(uri);
        if (namespace == null) {
            namespace = INTERNED.computeIfAbsent(uri, Namespace::new);
        }
        return namespace;
    }

    /**
     * Returns the unique namespace having this URI and registers prefix as its preferred prefix
     * in {@link PrefixPreferences#INSTANCE}, unless that namespace already has one there.
     */
    public static Namespace get(String uri, String prefix) {
        Namespace namespace = get(uri);
        PrefixPreferences.INSTANCE.add(namespace, prefix);
        return namespace;
    }

    private Object readResolve() throws ObjectStreamException {
        return get(uri);
    }

    @Override
    public String toString() {
        return uri;
    }
}
