package com.obdelio.xml.xed;

/**
 * Reports a syntax error (or an unreadable include) found while loading a script.
 */
public class ScriptLoadException extends Exception
{
    public ScriptLoadException(String message)
    {
        super(message);
    }

    public ScriptLoadException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
