/*
 * A ProgressMonitor that only prints messages, ignores start, stop and step counts, and lets every
 * callback continue by returning true.
 */
package com.obdelio.xslutil;

import com.obdelio.util.Console;
import com.obdelio.util.ProgressMonitor;

import java.io.PrintStream;

final class SimpleProgressMonitor
    implements ProgressMonitor
{
    /**
     * Messages whose type ordinal is greater than this are suppressed; the default constructor
     * uses INFO's ordinal.
     */
    private int maxOrdinal;

    public SimpleProgressMonitor()
    {
        this(Console.MessageType.INFO);
    }

    // Messages less important than level are not printed.
    public SimpleProgressMonitor(Console.MessageType level)
    {
        maxOrdinal = level.ordinal();
    }

    // Implementation of ProgressMonitor.

    public void start()
    {
    }

    public boolean stepCount(int stepCount)
    {
        return true;
    }

    public boolean message(String message, Console.MessageType type)
    {
        if (type == null)
            type = Console.MessageType.INFO;

        String prefix = "???";
        PrintStream out = System.out;

        // Errors go to standard error and other types to standard output, each with a localized
        // prefix; the prefix is looked up before the level check, even for suppressed messages.
        switch (type) {
        case ERROR:   prefix = Msg.msg("error"); out = System.err; break;
        case WARNING: prefix = Msg.msg("warning"); break;
        case INFO:    prefix = Msg.msg("info"); break;
        case VERBOSE: prefix = Msg.msg("verbose"); break;
        case DEBUG:   prefix = Msg.msg("debug"); break;
        }

        if (type.ordinal() <= maxOrdinal) {
            out.print(prefix);
            out.print(": ");
            out.println(message);
        }

        return true;
    }

    public boolean step(int stepCount)
    {
        return true;
    }

    public void stop()
    {
    }
}
