package com.obdelio.util;

/**
 * Console which prints errors and warnings on System.err and other messages on System.out,
 * each preceded by its type.
 */
public class SimpleConsole implements Console
{
    /**
     * A shared instance.
     */
    public static final SimpleConsole INSTANCE = new SimpleConsole();

    public void showMessage(String message, MessageType type)
    {
        if (type == null) {
            type = MessageType.INFO;
        }
        java.io.PrintStream out =
            (type.ordinal() <= MessageType.WARNING.ordinal())? System.err : System.out;
        out.println(type + ": " + message);
    }
}
