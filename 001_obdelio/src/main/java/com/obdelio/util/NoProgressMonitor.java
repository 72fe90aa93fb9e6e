package com.obdelio.util;

/**
 * ProgressMonitor which ignores everything and never asks to stop.
 */
public class NoProgressMonitor implements ProgressMonitor
{
    public void start() {}

    public boolean stepCount(int stepCount)
    {
        return true;
    }

    public boolean message(String message, Console.MessageType type)
    {
        return true;
    }

    public boolean step(int step)
    {
        return true;
    }

    public void stop() {}
}
