/*
 * Part of a small WebDAV client written for DAVDrive (the maker's WebDAV library is not on Maven
 * Central). The properties of one resource, as listed by PROPFIND.
 */
package com.obdelio.davclient;

public final class PropertyList
{
    /** The decoded path of the resource on the server. */
    public final String resource;
    public final Property[] properties;

    public PropertyList(String resource, Property[] properties)
    {
        this.resource = resource;
        this.properties = properties;
    }
}
