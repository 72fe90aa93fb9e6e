package com.obdelio.xmleditapp.config;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.load.LoadOptions;
import com.obdelio.xml.name.Name;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

import org.xml.sax.SAXException;

/**
 * Loads configuration files. The errors of the last load are kept until the next one.
 */
public final class Loader
{
    private Name[] skippedElementNames;
    private final ArrayList<LoadError> errors = new ArrayList<LoadError>();

    /**
     * Returns a loader which records the line and column of each element, so that errors can be
     * located.
     */
    public static DocumentLoader createDocumentLoader()
    {
        DocumentLoader loader = new DocumentLoader();
        loader.setOptions(LoadOptions.LINE_COLUMN);
        return loader;
    }

    /**
     * Configuration elements having these names are ignored. May be null.
     */
    public void setSkippedElementNames(Name[] names)
    {
        skippedElementNames = names;
    }

    public Name[] getSkippedElementNames()
    {
        return skippedElementNames;
    }

    /**
     * Loads the configuration found at url. Errors in its content do not throw: they are returned
     * by {@link #getErrors}.
     *
     * @exception IOException if the file cannot be read
     * @exception SAXException if it is not well-formed
     */
    public Configuration load(URL url)
        throws IOException, SAXException
    {
        errors.clear();

        Document doc = createDocumentLoader().load(url, true);

        Configuration configuration = new Configuration();
        configuration.setURL(url);
        configuration.load(doc,
                           new LoadContext(configuration, skippedElementNames, this),
                           errors);
        return configuration;
    }

    /**
     * Same as {@link #load} followed by {@link Configuration#translate}.
     */
    public Configuration loadTranslated(URL url)
        throws IOException, SAXException
    {
        Configuration configuration = load(url);
        configuration.translate();
        return configuration;
    }

    public LoadError[] getErrors()
    {
        return errors.toArray(new LoadError[errors.size()]);
    }
}
