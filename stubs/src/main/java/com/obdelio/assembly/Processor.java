/*
 * Stand-in for the assembly processor (the maker's engine that realizes a DocBook assembly into a
 * document; not on Maven Central and not rebuilt here). It takes the options the callers give
 * and loads the assembly, then reports on the console that the engine is not part of this build
 * and realizes nothing (process returns null).
 */
package com.obdelio.assembly;

import com.obdelio.domutil.ConsoleHelper;
import com.obdelio.domutil.Loader;
import com.obdelio.domutil.LoaderImpl;
import com.obdelio.domutil.SaveDocument;
import com.obdelio.util.Console;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.xml.resolver.tools.CatalogResolver;
import org.w3c.dom.Document;

public class Processor
{
    protected final ConsoleHelper console;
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
     * Ignored by the stand-in.
     */
    public void setProcessedStructId(String structId)
    {
    }

    /**
     * Ignored by the stand-in.
     */
    public void setOutputFormat(String format)
    {
    }

    /**
     * Ignored by the stand-in.
     */
    public void setCheckRealizedDocument(boolean check)
    {
    }

    /**
     * Ignored by the stand-in.
     */
    public void setProfile(String[] profile)
    {
    }

    /**
     * Parses the options -struct id, -format name, -check, -profile name value and
     * -v|-vv|-vvv. Returns the index of the first argument that isn't one of them.
     *
     * @throws IllegalArgumentException when an option lacks its value
     */
    public int configure(String[] args)
        throws IllegalArgumentException
    {
        int i = 0;
        while (i < args.length) {
            String arg = args[i];
            if ("-struct".equals(arg) || "-format".equals(arg)) {
                checkValues(args, i, 1);
                if ("-struct".equals(arg)) {
                    setProcessedStructId(args[i + 1]);
                } else {
                    setOutputFormat(args[i + 1]);
                }
                i += 2;
            } else if ("-profile".equals(arg)) {
                checkValues(args, i, 2);
                i += 3;
            } else if ("-check".equals(arg)) {
                setCheckRealizedDocument(true);
                ++i;
            } else if ("-v".equals(arg)) {
                console.setVerbosity(Console.MessageType.INFO);
                ++i;
            } else if ("-vv".equals(arg)) {
                console.setVerbosity(Console.MessageType.VERBOSE);
                ++i;
            } else if ("-vvv".equals(arg)) {
                console.setVerbosity(Console.MessageType.DEBUG);
                ++i;
            } else {
                break;
            }
        }
        return i;
    }

    private static void checkValues(String[] args, int i, int count)
    {
        if (i + count >= args.length) {
            throw new IllegalArgumentException("option " + args[i] + " needs " + count +
                                               ((count == 1) ? " value" : " values"));
        }
    }

    /**
     * Loads the assembly at docURL, then reports that the assembly engine is not part of this
     * build. Returns null: nothing is realized into outURL.
     *
     * @throws IOException when the assembly can't be loaded
     */
    public Document process(URL docURL, URL outURL)
        throws IOException
    {
        Loader loader = (documentLoader != null) ? documentLoader : new LoaderImpl(false, console);
        if (resolver != null) {
            loader.setEntityResolver(resolver);
        }
        try (InputStream in = docURL.openStream()) {
            loader.load(in, docURL);
        }

        console.error("Cannot realize \"" + docURL + "\": the assembly processor is not part of"
                      + " this build (stand-in).");
        return null;
    }

    /**
     * Saves a realized document.
     */
    public void saveRealizedDoc(Document doc, File file)
        throws IOException
    {
        SaveDocument.save(doc, file);
    }
}
