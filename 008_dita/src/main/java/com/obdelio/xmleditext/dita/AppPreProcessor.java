/*
 * The editor's side of the DITA preprocessor: it keeps the preprocessing options that DoPreProcess
 * parses and reports to the console of the command environment. The DITA preprocessing engine
 * itself (the maker's separate library, which resolves maps, keys and conrefs into the
 * intermediate .ditac files) is not part of this build: process loads the maps, so that a map
 * which cannot be read is reported as such, then says on the console that the engine is missing
 * and makes no files (returns null).
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.ditac.preprocess.AttributeValues;
import com.obdelio.ditac.preprocess.Chunking;
import com.obdelio.ditac.preprocess.Filter;
import com.obdelio.ditac.preprocess.Media;
import com.obdelio.ditac.preprocess.ResourceHandler;
import com.obdelio.ditac.util.ConsoleHelper;
import com.obdelio.ditac.util.Resolve;
import com.obdelio.domutil.LoaderImpl;
import com.obdelio.xmledit.edit.CommandEnv;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * A DITA preprocessor which reports to the console of a {@link CommandEnv}.
 */
final class AppPreProcessor
{
    private final ConsoleHelper console;
    private Media media = Media.SCREEN;
    private Chunking chunking = Chunking.AUTO;
    private ResourceHandler resourceHandler;
    private Filter filter;
    private AttributeValues defaultAttributeValues;
    private String[] extractAsImage;
    private int[] frontMatter;
    private int[] backMatter;
    private String lang;

    public AppPreProcessor(CommandEnv env)
    {
        console = new ConsoleHelper(env.getConsole());
    }

    public ConsoleHelper getConsole()
    {
        return console;
    }

    public void setMedia(Media media)
    {
        this.media = media;
    }

    public void setChunking(Chunking chunking)
    {
        this.chunking = chunking;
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

    public void setFilter(Filter filter)
    {
        this.filter = filter;
    }

    public void setDefaultAttributeValues(AttributeValues values)
    {
        defaultAttributeValues = values;
    }

    /**
     * Specifications of the elements (e.g. equations) to be extracted as images.
     */
    public void setExtractAsImage(String[] specs)
    {
        extractAsImage = specs;
    }

    /**
     * Sections generated before the other pages, or null for none.
     */
    public void setFrontMatter(int[] spec)
    {
        frontMatter = spec;
    }

    /**
     * Sections generated after the other pages, or null for none.
     */
    public void setBackMatter(int[] spec)
    {
        backMatter = spec;
    }

    /**
     * The main language of the document; null means the one of the map.
     */
    public void setLang(String lang)
    {
        this.lang = lang;
    }

    /**
     * Preprocesses the maps found at urls into outFile and its companions. Returns the files
     * made, or null if preprocessing failed; errors are reported to the console.
     *
     * @exception IOException if a map cannot be read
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

        console.error(Msg.msg("APP.noPreProcessor", outFile));
        return null;
    }
}
