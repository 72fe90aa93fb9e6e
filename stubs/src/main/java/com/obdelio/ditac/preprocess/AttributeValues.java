/*
 * Stand-in for the DITA converter's AttributeValues (the maker's DITA library is not on Maven
 * Central): it loads the subject scheme maps that give default attribute values; applying them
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

public class AttributeValues
{
    private final ConsoleHelper console;
    private final boolean validate;

    public AttributeValues(ConsoleHelper console, boolean validate)
    {
        this.console = console;
        this.validate = validate;
    }

    /**
     * @throws IOException when the map can't be loaded or isn't a map
     */
    public void add(URL url)
        throws IOException
    {
        LoaderImpl loader = new LoaderImpl(validate, console);
        loader.setEntityResolver(Resolve.getCatalogResolver());
        Document map;
        try (InputStream in = url.openStream()) {
            map = loader.load(in, url);
        }
        if (!"subjectScheme".equals(map.getDocumentElement().getLocalName())) {
            throw new IOException(url + ": not a subject scheme map");
        }
    }
}
