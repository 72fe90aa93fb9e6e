/*
 * Part of a small WebDAV client written for DAVDrive (the maker's WebDAV library is not on Maven
 * Central). A body held in memory.
 */
package com.obdelio.davclient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public final class ByteContent implements Content
{
    private final byte[] bytes;
    private final String contentType;

    public ByteContent(byte[] bytes, String contentType)
    {
        this.bytes = bytes;
        this.contentType = contentType;
    }

    public String getContentType()
    {
        return contentType;
    }

    public InputStream openContent()
    {
        return new ByteArrayInputStream(bytes);
    }
}
