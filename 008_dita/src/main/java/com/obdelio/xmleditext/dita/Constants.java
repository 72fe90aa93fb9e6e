package com.obdelio.xmleditext.dita;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

/**
 * Names of the DITA elements and attributes shared by the classes that implement this interface.
 * DITA names are in no namespace. Names are interned, so they are compared with ==.
 */
interface Constants
{
    public static final Name ID_NAME = Name.ID;
    public static final Name CLASS_NAME = Name.CLASS;

    public static final Name HREF_NAME = Name.get(Namespace.NONE, "href");
    public static final Name KEYREF_NAME = Name.get(Namespace.NONE, "keyref");
    public static final Name CONKEYREF_NAME = Name.get(Namespace.NONE, "conkeyref");
    public static final Name NAVTITLE_NAME = Name.get(Namespace.NONE, "navtitle");
    public static final Name LOCKTITLE_NAME = Name.get(Namespace.NONE, "locktitle");
    public static final Name VALUE_NAME = Name.get(Namespace.NONE, "value");
    public static final Name WIDTH_NAME = Name.get(Namespace.NONE, "width");
    public static final Name HEIGHT_NAME = Name.get(Namespace.NONE, "height");

    public static final Name TOPICMETA_NAME = Name.get(Namespace.NONE, "topicmeta");
    public static final Name MAPREF_NAME = Name.get(Namespace.NONE, "mapref");
    public static final Name DITAVALREF_NAME = Name.get(Namespace.NONE, "ditavalref");
}
