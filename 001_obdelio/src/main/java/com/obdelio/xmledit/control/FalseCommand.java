/*
 * Supplies one shared command whose prepare step always refuses and whose execute step always
 * reports FAILED, used by the command menu when no real command applies.
 */
package com.obdelio.xmledit.control;

import com.obdelio.xmledit.gadget.Gadget;

/**
 * Command which is never ready to execute anything.
 */
public final class FalseCommand implements Command
{
    public static final FalseCommand INSTANCE = new FalseCommand();

    public boolean prepareCommand(
            Gadget gadget, String parameter, int x, int y)
    {
        return false;
    }

    public CommandResult executeCommand(
            Gadget gadget, String parameter, int x, int y)
    {
        return CommandResult.FAILED;
    }
}
