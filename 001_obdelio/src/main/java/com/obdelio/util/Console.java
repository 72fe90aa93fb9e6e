package com.obdelio.util;

/**
 * Receives the messages that a job reports while it runs.
 */
public interface Console
{
    /**
     * Kinds of message, from the most to the least important. Code compares their
     * ordinals, so this order matters.
     */
    public enum MessageType
    {
        ERROR,
        WARNING,
        INFO,
        VERBOSE,
        DEBUG
    }

    /**
     * Reports message, of kind type. May be called from any thread.
     */
    void showMessage(String message, MessageType type);
}
