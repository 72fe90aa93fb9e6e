/*
 * Stand-in for the DITA converter's Filter (the maker's DITA library is not on Maven Central): it
 * loads a DITAVAL conditional processing profile and checks that it is one; applying it to topics
 * belongs to the DITA engine, which this build does not hold.
 */
package com.obdelio.ditac.preprocess;

import com.obdelio.ditac.util.ConsoleHelper;
import com.obdelio.ditac.util.Resolve;
import com.obdelio.domutil.LoaderImpl;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.w3c.dom.Document;

public class Filter
{
    private final URL url;

    /**
     * @throws IOException when the DITAVAL can't be loaded or isn't one
     */
    public Filter(URL url, boolean validate, ConsoleHelper console)
        throws IOException
    {
        this.url = url;
        LoaderImpl loader = new LoaderImpl(validate, console);
        loader.setEntityResolver(Resolve.getCatalogResolver());
        Document ditaval;
        try (InputStream in = url.openStream()) {
            ditaval = loader.load(in, url);
        }
        if (!"val".equals(ditaval.getDocumentElement().getLocalName())) {
            throw new IOException(url + ": not a DITAVAL file (its root element isn't \"val\")");
        }
    }

    public URL getURL()
    {
        return url;
    }
}
