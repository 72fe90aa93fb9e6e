package com.obdelio.xmleditapp.desktop;

/**
 * A command which wraps another command.
 */
public abstract interface CommandWrapper 
{
    /**
     * Returns the name of the wrapped command.
     */
    String getWrappedCommandName();

    /**
     * Returns the parameter of the wrapped command.
     */
    String getWrappedCommandParameter();
}
