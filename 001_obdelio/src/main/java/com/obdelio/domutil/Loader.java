package com.obdelio.domutil;

import com.obdelio.util.Console;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;

/**
 * Loads XML documents as W3C DOM documents.
 */
public interface Loader {
    void setConsole(Console console);

    Console getConsole();

    void setEntityResolver(EntityResolver resolver);

    EntityResolver getEntityResolver();

    /**
     * Loads the document read from in.
     *
     * @param base the URL of the document; may be null
     */
    Document load(InputStream in, URL base) throws IOException;
}
