/*
 * Stand-in for the ebook compiler (the maker's engine that compiles an ebook specification into
 * EPUB pages; not on Maven Central and not rebuilt here). It loads the ebook specification
 * through the document loader it is given; process then reports on the console that the
 * compiler is not part of this build and makes no pages (returns null).
 */
package com.obdelio.ebookc.process;

import com.obdelio.domutil.ConsoleHelper;
import com.obdelio.domutil.Loader;
import com.obdelio.domutil.LoaderImpl;
import com.obdelio.util.Console;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.xml.resolver.tools.CatalogResolver;
import org.w3c.dom.Document;

public class Processor
{
    /**
     * Applies conditional processing to a loaded ebook.
     */
    public interface Profile
    {
        void process(Document ebook);
    }

    protected final ConsoleHelper console;
    /** Set by initProfile; the stand-in applies none, so it stays null. */
    protected Profile profile;
    private String[] profileAttributes;
    private CatalogResolver resolver;
    private Loader documentLoader;

    public Processor(Console console)
    {
        this.console = (console instanceof ConsoleHelper) ?
            (ConsoleHelper) console : new ConsoleHelper(console);
    }

    public void setResolver(CatalogResolver resolver)
    {
        this.resolver = resolver;
    }

    public void setDocumentLoader(Loader loader)
    {
        this.documentLoader = loader;
    }

    /**
     * Name/value pairs for the loader of the pages; ignored by the stand-in, which loads none.
     */
    public void setPageLoaderOptions(String[] options)
    {
    }

    /**
     * The profiling attributes and values (pairs) to apply; null for none.
     */
    public void setProfile(String[] profile)
    {
        this.profileAttributes = profile;
    }

    /**
     * An option of the compiler (e.g. "debug" "true"); ignored by the stand-in.
     */
    public void setOption(String name, String value)
    {
    }

    /**
     * Ignored by the stand-in, which writes nothing anyway.
     */
    public void setDryRun(boolean dryRun)
    {
    }

    /**
     * Returns false when the profile can't be applied. The stand-in applies no profile: with
     * profiling attributes it warns that the ebook is not filtered.
     */
    protected boolean initProfile()
    {
        profile = null;
        if (profileAttributes != null && profileAttributes.length > 0) {
            console.warning("The ebook compiler is not part of this build (stand-in): the" +
                            " profile is not applied.");
        }
        return true;
    }

    /**
     * Loads the ebook specification at url.
     */
    protected Document doLoadBook(URL url)
        throws IOException
    {
        Loader loader = (documentLoader != null) ? documentLoader : new LoaderImpl(false, console);
        if (resolver != null) {
            loader.setEntityResolver(resolver);
        }
        try (InputStream in = url.openStream()) {
            return loader.load(in, url);
        }
    }

    /**
     * Loads the ebook at url, then reports that the compiler is not part of this build. Returns
     * null: no pages are made in outDir.
     *
     * @throws IOException when the ebook can't be loaded
     */
    public Document process(URL url, File outDir)
        throws IOException
    {
        doLoadBook(url);
        console.error("Cannot compile \"" + url + "\": the ebook compiler is not part of this" +
                      " build (stand-in).");
        return null;
    }

    /**
     * The name of the first page of a compiled ebook; null as the stand-in compiles none.
     */
    public static String getFirstPageName(Document compiled)
    {
        return null;
    }
}
