/*
 * Part of a small WebDAV client written for DAVDrive (the maker's WebDAV library is not on Maven
 * Central). The value of the resourcetype property.
 */
package com.obdelio.davclient;

public final class Resourcetype
{
    public final boolean isCollection;

    public Resourcetype(boolean isCollection)
    {
        this.isCollection = isCollection;
    }
}
