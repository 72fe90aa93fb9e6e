/*
 * Part of a small WebDAV client written for DAVDrive (the maker's WebDAV library is not on Maven
 * Central). A property and its value: a Resourcetype, a Supportedlock, a Lock[] (lockdiscovery), a Long (getcontentlength), a Date (getlastmodified), or else the text of the property.
 */
package com.obdelio.davclient;

import javax.xml.namespace.QName;

public final class Property
{
    public final QName name;
    public final Object value;

    public Property(QName name, Object value)
    {
        this.name = name;
        this.value = value;
    }
}
