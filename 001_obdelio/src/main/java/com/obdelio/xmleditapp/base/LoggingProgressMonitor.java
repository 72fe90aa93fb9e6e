/*
 * Adapts progress reporting to a Log. Messages are logged at the level matching their type. Each
 * step is logged at INFO as its number, optionally prefixed by stepMessage and followed by the
 * total set through stepCount.
 */
package com.obdelio.xmleditapp.base;

import com.obdelio.util.Console;
import com.obdelio.util.Log;
import com.obdelio.util.ProgressMonitor;

/**
  ProgressMonitor implementation which logs every message sent to it and
  simply logs every step number.
*/
public class LoggingProgressMonitor implements ProgressMonitor
{
    /**
      Creates a ProgressMonitor that logs messages to log. If not null,
      stepMessage is logged by step() before the step number.
    */
    public LoggingProgressMonitor(Log log, String stepMessage)
    {
        this.log = log;
        this.stepMessage = stepMessage;
        // -1 means no total is known, so step messages show the number alone until stepCount sets
        // a positive value.
        stepCount = -1;
    }

    @Override
    public void start()
    {
        return;
    }

    @Override
    public boolean message(String message, Console.MessageType type)
    {
        if (type == null) {
            type = Console.MessageType.INFO;
        }

        Log.Level level;
        // A null type was already turned into INFO, and any type without a case maps to DEBUG; the
        // method returns true in every case.
        switch (type) {
        case ERROR:
            level = Log.Level.ERROR;
            break;
        case WARNING:
            level = Log.Level.WARNING;
            break;
        case INFO:
            level = Log.Level.INFO;
            break;
        case VERBOSE:
            level = Log.Level.VERBOSE;
            break;
        default:
            level = Log.Level.DEBUG;
            break;
        }

        log.log(level, message);
        return true;
    }

    @Override
    public boolean stepCount(int count)
    {
        stepCount = count;
        return true;
    }

    @Override
    public boolean step(int current)
    {
        log.log(Log.Level.INFO, stepMessage(current));
        return true;
    }

    protected String stepMessage(int current)
    {
        StringBuilder sb = new StringBuilder();

        if (stepMessage != null) {
            sb.append(stepMessage);
            sb.append(' ');
        }

        sb.append(current);

        // E.g. stepMessage "Page", total 10 and step 3 give "Page 3/10"; a null prefix with total
        // 0 or -1 gives just "3".
        if (stepCount > 0) {
            sb.append('/');
            sb.append(stepCount);
        }

        return sb.toString();
    }

    @Override
    public void stop()
    {
        return;
    }

    public final Log log;
    protected String stepMessage;
    protected int stepCount;
}
