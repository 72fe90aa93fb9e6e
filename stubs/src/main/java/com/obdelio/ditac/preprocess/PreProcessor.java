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

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PreProcessor
{
    protected final ConsoleHelper console;
    private ResourceHandler resourceHandler;
    private Filter filter;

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
     * The conditional processing profile; the stand-in only names it.
     */
    public void setFilter(Filter filter)
    {
        this.filter = filter;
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
     * Loads the maps found at urls and names the files they reference and the filter, then
     * reports that the preprocessor is not part of this build. Returns null: no files are made.
     *
     * @throws IOException if a map cannot be read
     */
    public File[] process(URL[] urls, File outFile)
        throws IOException
    {
        LoaderImpl loader = new LoaderImpl(false, console);
        loader.setEntityResolver(Resolve.getCatalogResolver());
        for (URL url : urls) {
            Document map;
            try (InputStream in = url.openStream()) {
                map = loader.load(in, url);
            }
            StringBuilder files = new StringBuilder();
            NodeList refs = map.getElementsByTagName("*");
            for (int i = 0; i < refs.getLength(); ++i) {
                String href = ((Element) refs.item(i)).getAttribute("href");
                if (href.length() > 0 && files.indexOf(" " + href + ",") < 0) {
                    files.append(' ').append(href).append(',');
                }
            }
            console.info("Map \"" + url + "\": files" + files + " filter: "
                         + ((filter == null) ? "none" : filter.getURL()));
        }

        console.error("Cannot make \"" + outFile + "\": the DITA preprocessor is not part of"
                      + " this build (stand-in).");
        return null;
    }
}
