package com.obdelio.xmleditsrv.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public final class CsriURLStreamHandler extends URLStreamHandler
{
    private static final String CSRI_SEPARATOR_NO_AUTHORITY = ")@no-authority/";
    private static final String CSRI_SEPARATOR_OPAQUE_URI = ")@opaque-uri/";

    /**
     * A URL with any other protocol fails with an IOException naming that protocol.
     */
    @Override
    protected URLConnection openConnection(URL u)
        throws IOException
    {
        if (!"csri".equals(u.getProtocol())) {
            throw new IOException("'" + u.getProtocol() + "', unsupported protocol");
        }

        return new CsriURLConnection(u);
    }

    /**
     * Returning null skips host resolution, so URL comparisons that use the host address do no
     * name lookup for csri URLs.
     */
    @Override
    protected InetAddress getHostAddress(URL u) {
        return null;
    }

    /**
     * Order matters. ")@" and ")" are prefixes of the longer separators and would match at the
     * same index, so the longer ones must be tried first.
     */
    private static final String[] CSRI_SEPARATORS = new String[] {
        CSRI_SEPARATOR_NO_AUTHORITY,
        CSRI_SEPARATOR_OPAQUE_URI,
        ")@",
        ")"
    };

    public static String urlToIdentifier(URL url)
    {
        String id = url.toExternalForm();

        if ("csri".equals(url.getProtocol()) &&
            id.startsWith("csri://(")) {
            final int BASE = "csri://(".length();

            for (String sep: CSRI_SEPARATORS) {
                int ndx = id.indexOf(sep, BASE);
                // Requiring ndx > BASE rules out an empty subsystem. If the trimmed subsystem is
                // blank, id stays unchanged, but the loop still stops at this first separator.
                if (ndx > BASE) {
                    String subsystem = id.substring(BASE, ndx).trim();
                    if (subsystem.length() > 0) {
                        String path;
                        if (CSRI_SEPARATOR_NO_AUTHORITY.equals(sep)) {
                            path = "///" + id.substring(ndx + sep.length());
                        } else
                        if (CSRI_SEPARATOR_OPAQUE_URI.equals(sep)) {
                            path = id.substring(ndx + sep.length());
                        } else {
                            path = "//" + id.substring(ndx + sep.length());
                        }
                        id = subsystem + ":" + path;
                    }
                    
                    break;
                }
            }
        }

        return id;
    }
}
