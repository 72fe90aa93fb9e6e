/*
 * Part of a small WebDAV client written for DAVDrive (the maker's WebDAV library is not on Maven
 * Central). The body of a resource: what GET returns and PUT sends.
 */
package com.obdelio.davclient;

import java.io.IOException;
import java.io.InputStream;

public interface Content
{
    /**
     * Returns null when unknown.
     */
    String getContentType();

    InputStream openContent()
        throws IOException;
}
