/*
 * Stand-in for the Web Help compiler (the maker's engine that turns HTML pages into a Web Help
 * site; not on Maven Central and not rebuilt here). It takes the parameters the callers give;
 * compile reports on the console that the compiler is not part of this build and returns false.
 */
package com.obdelio.whc;

import com.obdelio.util.Console;

import java.io.File;
import java.net.URL;

public class Compiler
{
    private final Console console;

    public Compiler(Console console)
    {
        this.console = console;
    }

    /**
     * Ignored by the stand-in, which copies no template.
     */
    public static void setTemplateManifestURL(URL manifest)
    {
    }

    /**
     * Ignored by the stand-in.
     */
    public void setVerbose(boolean verbose)
    {
    }

    /**
     * Ignored by the stand-in.
     */
    public void setDefaultLanguage(String lang)
    {
    }

    /**
     * Takes "wh-" parameters as name/value pairs. Returns false when the pairs are incomplete or a
     * name isn't a "wh-" name.
     */
    public boolean parseParameters(String[] params, URL base)
    {
        if (params.length % 2 != 0) {
            return false;
        }
        for (int i = 0; i < params.length; i += 2) {
            if (!params[i].startsWith("wh-")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false: the stand-in compiles nothing.
     *
     * @param outDir where the site goes; null for the directory of the pages
     */
    public boolean compile(File[] pages, File toc, File index, File outDir)
        throws Exception
    {
        console.showMessage("Cannot compile " + pages.length + " page(s) into a Web Help site:"
                            + " the Web Help compiler is not part of this build (stand-in).",
                            Console.MessageType.ERROR);
        return false;
    }
}
