/*
 * Stand-in for the DITA converter (the maker's DITA engine is not on Maven Central and is not
 * rebuilt here): it takes the settings the callers give, and run reports on the console that
 * the DITA engine is not part of this build and converts nothing.
 */
package com.obdelio.ditac.convert;

import com.obdelio.util.Console;

import java.io.File;
import java.net.URL;

public class Converter
{
    private final Console console;

    public Converter(StyleSheetCache cache, Console console)
    {
        this.console = console;
    }

    /**
     * Ignored by the stand-in.
     */
    public void setWHCTemplateManifest(URL manifest)
    {
    }

    /**
     * Ignored by the stand-in, which makes no FO.
     */
    public void registerFOConverter(FOConverter converter)
    {
    }

    /**
     * Ignored by the stand-in, which makes no FO.
     */
    public void registerExternalFOConverter(String name, Format format, String command)
    {
    }

    /**
     * Ignored by the stand-in.
     */
    public void setJhindexerExe(File file)
    {
    }

    /**
     * Ignored by the stand-in.
     */
    public void setHhcExe(File file)
    {
    }

    /**
     * Runs a conversion given as command-line arguments (options, output file, input URL).
     * Returns the exit status: always 1, as the stand-in converts nothing.
     */
    public int run(String[] args)
    {
        String input = (args.length == 0) ? "" : args[args.length - 1];
        console.showMessage("Cannot convert \"" + input + "\": the DITA converter is not part of"
                            + " this build (stand-in).", Console.MessageType.ERROR);
        return 1;
    }
}
