/*
 * Stand-in for the DITA preprocessor (the maker's engine that resolves maps, keys and conrefs
 * into the intermediate .ditac files; not on Maven Central and not rebuilt here). It takes the
 * options the callers give and loads the maps, so that a map which can't be read is reported as
 * such; process then reports on the console that the engine is not part of this build and makes
 * no files (returns null).
 */
package com.obdelio.ditac.preprocess;

import com.obdelio.ditac.util.ConsoleHelper;
import com.obdelio.ditac.util.Resolve;
import com.obdelio.domutil.LoaderImpl;
import com.obdelio.util.Console;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class PreProcessor
{
    protected final ConsoleHelper console;
    private ResourceHandler resourceHandler;

    public PreProcessor(Console console)
    {
        this.console = (console instanceof ConsoleHelper) ?
            (ConsoleHelper) console : new ConsoleHelper(console);
    }

    public ConsoleHelper getConsole()
    {
        return console;
    }

    /**
     * Ignored by the stand-in, which makes no files.
     */
    public void setMedia(Media media)
    {
    }

    /**
     * Ignored by the stand-in, which makes no files.
     */
    public void setChunking(Chunking chunking)
    {
    }

    /**
     * A null handler means: resources are not handled.
     */
    public void setResourceHandler(ResourceHandler handler)
    {
        resourceHandler = handler;
    }

    public ResourceHandler getResourceHandler()
    {
        return resourceHandler;
    }

    /**
     * The conditional processing profile; ignored by the stand-in.
     */
    public void setFilter(Filter filter)
    {
    }

    /**
     * Ignored by the stand-in.
     */
    public void setDefaultAttributeValues(AttributeValues values)
    {
    }

    /**
     * Specifications of the elements (e.g. equations) to be extracted as images; ignored by the
     * stand-in.
     */
    public void setExtractAsImage(String[] specs)
    {
    }

    /**
     * Sections generated before the other pages, or null for none; ignored by the stand-in.
     */
    public void setFrontMatter(int[] spec)
    {
    }

    /**
     * Sections generated after the other pages, or null for none; ignored by the stand-in.
     */
    public void setBackMatter(int[] spec)
    {
    }

    /**
     * The main language of the document, null for the one of the map; ignored by the stand-in.
     */
    public void setLang(String lang)
    {
    }

    /**
     * Loads the maps found at urls, then reports that the preprocessor is not part of this build.
     * Returns null: no files are made.
     *
     * @throws IOException if a map cannot be read
     */
    public File[] process(URL[] urls, File outFile)
        throws IOException
    {
        LoaderImpl loader = new LoaderImpl(false, console);
        loader.setEntityResolver(Resolve.getCatalogResolver());
        for (URL url : urls) {
            try (InputStream in = url.openStream()) {
                loader.load(in, url);
            }
        }

        console.error("Cannot make \"" + outFile + "\": the DITA preprocessor is not part of"
                      + " this build (stand-in).");
        return null;
    }
}
