package com.obdelio.xmleditsrv.server;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Connection to a "csri" URL. Such a URL only identifies a resource of the client (a document
 * sent by the client rather than read by the server), so there is nothing the server can read
 * from it: connecting fails as for a missing file.
 */
public final class CsriURLConnection extends URLConnection
{
    public CsriURLConnection(URL url)
    {
        super(url);
    }

    @Override
    public void connect()
        throws IOException
    {
        throw new FileNotFoundException(Msg.msg("clientSideResource",
                                  CsriURLStreamHandler.urlToIdentifier(url)));
    }

    @Override
    public InputStream getInputStream()
        throws IOException
    {
        connect();
        return null;
    }
}
