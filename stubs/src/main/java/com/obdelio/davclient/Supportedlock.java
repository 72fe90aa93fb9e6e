/*
 * Part of a small WebDAV client written for DAVDrive (the maker's WebDAV library is not on Maven
 * Central). The value of the supportedlock property: the kinds of write locks the resource takes.
 */
package com.obdelio.davclient;

public final class Supportedlock
{
    public final boolean shared;
    public final boolean exclusive;

    public Supportedlock(boolean shared, boolean exclusive)
    {
        this.shared = shared;
        this.exclusive = exclusive;
    }
}
