/*
 * Supplies a CsriURLStreamHandler for "csri" and null for every other protocol, so the platform's
 * default handlers apply to those.
 */
package com.obdelio.xmleditsrv.server;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public final class CsriURLStreamHandlerFactory implements URLStreamHandlerFactory
{
    public URLStreamHandler createURLStreamHandler(String protocol) {
        return "csri".equals(protocol)? new CsriURLStreamHandler(): null;
    }
}
