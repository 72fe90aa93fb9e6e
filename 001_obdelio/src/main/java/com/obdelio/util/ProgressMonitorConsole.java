package com.obdelio.util;

/**
 * Console which passes its messages to a ProgressMonitor.
 */
public class ProgressMonitorConsole implements Console
{
    public final ProgressMonitor monitor;

    public ProgressMonitorConsole(ProgressMonitor monitor)
    {
        this.monitor = monitor;
    }

    public void showMessage(String message, MessageType type)
    {
        monitor.message(message, type);
    }
}
