package com.obdelio.xmleditext.paste_from_word.engine;

import com.obdelio.util.Console;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

/**
 * Reports the warnings and errors of an XSLT processor to a console (none if it is null). Only
 * fatal errors stop the transform.
 */
final class ConsoleErrorListener implements ErrorListener
{
    private final Console console;

    public ConsoleErrorListener(Console console)
    {
        this.console = console;
    }

    public void warning(TransformerException e)
    {
        report(Msg.msg("xsltWarning", e.getMessageAndLocation()),
               Console.MessageType.WARNING);
    }

    public void error(TransformerException e)
    {
        report(Msg.msg("xsltError", e.getMessageAndLocation()),
               Console.MessageType.ERROR);
    }

    public void fatalError(TransformerException e)
        throws TransformerException
    {
        report(Msg.msg("xsltError", e.getMessageAndLocation()),
               Console.MessageType.ERROR);
        throw e;
    }

    private void report(String message, Console.MessageType type)
    {
        if (console != null) {
            console.showMessage(message, type);
        }
    }
}
