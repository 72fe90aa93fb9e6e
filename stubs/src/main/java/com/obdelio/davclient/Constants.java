/*
 * Part of a small WebDAV client written for DAVDrive (the maker's WebDAV library is not on Maven
 * Central). The names of the DAV: properties that DAVDrive reads.
 */
package com.obdelio.davclient;

import javax.xml.namespace.QName;

public final class Constants
{
    public static final String DAV_NS = "DAV:";

    public static final QName RESOURCETYPE_PROP = new QName(DAV_NS, "resourcetype");
    public static final QName SUPPORTEDLOCK_PROP = new QName(DAV_NS, "supportedlock");
    public static final QName LOCKDISCOVERY_PROP = new QName(DAV_NS, "lockdiscovery");
    public static final QName GETCONTENTLENGTH_PROP = new QName(DAV_NS, "getcontentlength");
    public static final QName GETLASTMODIFIED_PROP = new QName(DAV_NS, "getlastmodified");
    public static final QName GETCONTENTTYPE_PROP = new QName(DAV_NS, "getcontenttype");

    private Constants() {}
}
