/*
 * Runs another registered ProcessCommand as one step of the current one. The item substitutes its
 * stored name and parameter, looks up the command by name for the document, splits the parameter
 * into arguments, and prepares a copy of the variables for that command's configuration. It then
 * executes each of the command's items in turn and returns the last non-null result.
 */
package com.obdelio.xmleditapp.cmd.process;

import com.obdelio.util.Console;
import com.obdelio.util.StoppableThread;
import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.control.Command;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.cmd.macro.MacroCommandUtil;

import java.io.File;

/**
 * A <code>subprocess</code> item: invoke another ProcessCommand.
 */
public final class SubProcessItem extends ProcessCommandItem
{
    private final String commandName;
    private final String commandParameter;

    /**
     * Creates a SubProcessItem.
     *
     * @param commandName the name of the process command to be
     * executed.
     * @param commandParameter the parameter to be passed to the
     * command.
     */
    public SubProcessItem(String commandName, String commandParameter)
    {
        this.commandName = commandName;
        this.commandParameter = commandParameter;
    }

    public SubProcessItem copy()
    {
        return new SubProcessItem(commandName, commandParameter);
    }

    public String getCommandName()
    {
        return commandName;
    }

    public String getCommandParameter()
    {
        return commandParameter;
    }

    public String execute(Document document, File workingDir,
			  String args[], String allArgs,
			  String variables[], Console console)
	throws Exception
    {
	// The command name goes through substitution too, so args or variables can choose which
	// command runs.
	String commandName = substitute(this.commandName, args,
					allArgs, variables);
	
	String commandParameter;
	// A missing parameter is shown as an empty string in the message.
	if (this.commandParameter == null)
	    commandParameter = "";
	else {
	    commandParameter = substitute(this.commandParameter,
					  args, allArgs,
					  variables);
	}
	
	console.showMessage(
	    Msg.msg("invokingSubProcess", commandName, commandParameter),
	    Console.MessageType.INFO);
	
	ProcessCommand command = null;
	Command c = DocumentView.getCommandEnv(document, true)
	    .getCommandRegistry().getCommand(commandName);
	// A name that is unknown, or that names a command of another kind, leads to the exception
	// below.
	if (c != null && c instanceof ProcessCommand)
	    command = (ProcessCommand) c;
	
	if (command == null) {
	    throw new ProcessCommandItemException(
		Msg.msg("notAProcessCommand", commandName));
	}
	
	String commandArguments[];
	String commandArgumentString;
	// The test is on the raw field, not the substituted value. A non-null parameter that
	// substitutes to "" is still passed to splitArguments.
	if (this.commandParameter == null) {
	    commandArguments = StringUtil.EMPTY_LIST;
	    commandArgumentString = "";
	} else {
	    commandArguments = StringUtil.splitArguments(commandParameter);
	    commandArgumentString = commandParameter;
	}

        // setVariables writes into a clone, so the caller's array keeps its values for the items
        // that follow this one.
        String variables0[] = variables.clone();
	MacroCommandUtil.setVariables(document, workingDir,
                                      command.getConfigurationURL(),
			              variables0);

	String result = null;
        
	ProcessCommandItem items[] = command.getItems();
        for (int i = 0; i < items.length; ++i) {
            // Let other threads run, then honor any stop request.
            Thread.yield();
            // When a stop is requested before an item, the method returns null, and any result
            // gathered so far is discarded.
            if (StoppableThread.stopIsRequested())
                return null;
            
            String r = items[i].execute(
                document, workingDir,
                commandArguments, commandArgumentString,
                variables0, console);
            // Later results override earlier ones: items returning "a", null and "b" give "b".
            if (r != null)
                result = r;
        }

	return result;
    }
}
