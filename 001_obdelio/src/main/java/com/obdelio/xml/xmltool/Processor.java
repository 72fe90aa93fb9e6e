package com.obdelio.xml.xmltool;

import com.obdelio.util.Console;

import java.io.PrintStream;
import java.text.MessageFormat;

/**
 * Base of the xmltool commands: {@link #run} parses the options, then processes the files
 * which follow them. Messages go to {@link #err}; an error may end the program with a status.
 */
abstract class Processor implements Console
{
    protected final PrintStream err = System.err;

    /** Least important kind of message shown: INFO by default, ERROR (-q), VERBOSE (-v). */
    protected MessageType verbosity = MessageType.INFO;

    public void run(String[] args)
    {
        doRun(parseOptions(args));
    }

    /**
     * Consumes the options found in options and returns the other arguments, the files. Calls
     * {@link #usage()} on a bad option.
     */
    protected abstract String[] parseOptions(String[] options);

    protected abstract void doRun(String[] files);

    protected abstract void printUsage();

    /**
     * Removes the common options from options, wherever they are, and returns the others.
     */
    protected String[] parseCommonOptions(String[] options)
    {
        java.util.ArrayList<String> others = new java.util.ArrayList<String>();
        for (String option : options) {
            if ("-q".equals(option)) {
                verbosity = MessageType.ERROR;
            } else if ("-v".equals(option)) {
                verbosity = MessageType.VERBOSE;
            } else {
                others.add(option);
            }
        }
        return others.toArray(new String[others.size()]);
    }

    /**
     * Describes the options of this command. Subclasses print theirs, then call this method.
     */
    protected void printOptions()
    {
        err.println(
"Common options are:\n" +
"  -q  Quiet: report errors only.\n" +
"  -v  Verbose: also report what is being done in detail.");
    }

    protected void usage()
    {
        usage(null);
    }

    /**
     * Prints error, if not null, then the usage of the command, and exits with status 1.
     */
    protected void usage(String error)
    {
        if (error != null) {
            err.println("error: " + error);
        }
        printUsage();
        printOptions();
        System.exit(1);
    }

    /**
     * Reports an error (format is a MessageFormat pattern), then exits with status if it is not
     * 0.
     */
    protected void reportError(int status, String format, Object... args)
    {
        showMessage(MessageFormat.format(format, args), MessageType.ERROR);
        if (status != 0) {
            System.exit(status);
        }
    }

    protected void reportInfo(String format, Object... args)
    {
        showMessage(MessageFormat.format(format, args), MessageType.INFO);
    }

    public void showMessage(String message, MessageType type)
    {
        if (type.ordinal() > verbosity.ordinal()) {
            return;
        }
        switch (type) {
        case ERROR:
            err.println("error: " + message);
            break;
        case WARNING:
            err.println("warning: " + message);
            break;
        default:
            err.println(message);
            break;
        }
    }
}
