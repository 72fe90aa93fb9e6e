/*
 * Stand-in for the transclusion processor (the maker's engine that expands the transclusions of a
 * DocBook document; not on Maven Central and not rebuilt here): process reports on the console
 * that the engine is not part of this build and fails (returns FALSE), leaving the document
 * unchanged.
 */
package com.obdelio.transproc;

import com.obdelio.domutil.ConsoleHelper;
import com.obdelio.util.Console;

import org.w3c.dom.Document;

public class Processor
{
    private final ConsoleHelper console;

    public Processor(Console console)
    {
        this.console = new ConsoleHelper(console);
    }

    public ConsoleHelper getConsole()
    {
        return console;
    }

    /**
     * Returns TRUE when doc was changed, null when it has no transclusions, FALSE on failure:
     * always FALSE, as the stand-in processes nothing.
     */
    public Boolean process(Document doc)
    {
        console.error("Cannot process the transclusions of \"" + doc.getDocumentURI() +
                      "\": the transclusion processor is not part of this build (stand-in).");
        return Boolean.FALSE;
    }
}
