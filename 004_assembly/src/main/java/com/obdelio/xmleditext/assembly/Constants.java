package com.obdelio.xmleditext.assembly;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;

/**
 * Names of the DocBook assembly elements and attributes shared by the classes that implement this
 * interface. Names are interned, so they are compared with ==.
 */
interface Constants
{
    /**
     * Binds prefix "db" to the DocBook namespace in the XPath expressions of this add-on.
     */
    public static final PrefixEntry[] DOCBOOK_PREFIXES = {
        new PrefixEntry("db", Namespace.DOCBOOK)
    };

    public static final Name RESOURCE_ELEM = Name.get(Namespace.DOCBOOK, "resource");
    public static final Name STRUCTURE_ELEM = Name.get(Namespace.DOCBOOK, "structure");
    public static final Name MODULE_ELEM = Name.get(Namespace.DOCBOOK, "module");
    public static final Name TITLE_ELEM = Name.get(Namespace.DOCBOOK, "title");
    public static final Name INDEXTERM_ELEM = Name.get(Namespace.DOCBOOK, "indexterm");

    public static final Name HREF_ATTR = Name.get(Namespace.NONE, "href");
    public static final Name RESOURCEREF_ATTR = Name.get(Namespace.NONE, "resourceref");
    public static final Name CONTENTONLY_ATTR = Name.get(Namespace.NONE, "contentonly");
}
