package com.obdelio.domutil;

import com.obdelio.util.Console;

import org.w3c.dom.Node;

/**
 * Reports messages to a console, dropping those less important than its verbosity. A message
 * about a node is prefixed with the location of the node, when known.
 */
public class ConsoleHelper implements Console {
    public final Console console;
    private Console.MessageType verbosity = Console.MessageType.INFO;

    /**
     * @param console may be null, in which case messages go to System.err
     */
    public ConsoleHelper(Console console) {
        this.console = console;
    }

    /**
     * Messages less important than verbosity (ERROR being the most important) are dropped.
     */
    public void setVerbosity(Console.MessageType verbosity) {
        this.verbosity = verbosity;
    }

    public Console.MessageType getVerbosity() {
        return verbosity;
    }

    public void showMessage(String message, Console.MessageType type) {
        if (type.ordinal() > verbosity.ordinal()) {
            return;
        }
        if (console == null) {
            System.err.println(type + ": " + message);
        } else {
            console.showMessage(message, type);
        }
    }

    public void error(String message) {
        showMessage(message, Console.MessageType.ERROR);
    }

    public void error(Node node, String message) {
        error(located(node, message));
    }

    public void warning(String message) {
        showMessage(message, Console.MessageType.WARNING);
    }

    public void warning(Node node, String message) {
        warning(located(node, message));
    }

    public void info(String message) {
        showMessage(message, Console.MessageType.INFO);
    }

    public void verbose(String message) {
        showMessage(message, Console.MessageType.VERBOSE);
    }

    public void debug(String message) {
        showMessage(message, Console.MessageType.DEBUG);
    }

    private static String located(Node node, String message) {
        for (Node n = node; n != null; n = n.getParentNode()) {
            Object location = n.getUserData("NODE_LOCATION");
            if (location instanceof NodeLocation) {
                return location + ": " + message;
            }
        }
        return message;
    }
}
