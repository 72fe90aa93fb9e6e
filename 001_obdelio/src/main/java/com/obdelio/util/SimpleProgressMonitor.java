package com.obdelio.util;

import java.io.PrintStream;

/**
 * ProgressMonitor which prints the messages at least as important as a given level, errors
 * on System.err and the others on System.out. Steps are ignored and it never asks to stop.
 */
public class SimpleProgressMonitor implements ProgressMonitor
{
    private final int maxOrdinal;

    public SimpleProgressMonitor()
    {
        this(Console.MessageType.INFO);
    }

    public SimpleProgressMonitor(Console.MessageType level)
    {
        maxOrdinal = level.ordinal();
    }

    public void start() {}

    public boolean stepCount(int stepCount)
    {
        return true;
    }

    public boolean message(String message, Console.MessageType type)
    {
        if (type == null) {
            type = Console.MessageType.INFO;
        }
        if (type.ordinal() <= maxOrdinal) {
            PrintStream out =
                (type == Console.MessageType.ERROR)? System.err : System.out;
            out.println(type.name().toLowerCase() + ": " + message);
        }
        return true;
    }

    public boolean step(int step)
    {
        return true;
    }

    public void stop() {}
}
