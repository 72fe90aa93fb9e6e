/*
 * Repeats the last command in the command history, using its recorded parameter but the new
 * pointer position. prepare() takes the last entry and runs that command's own prepareCommand().
 * doExecute() then runs executeCommand() on it and forgets both values.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.Command;
import com.obdelio.xmledit.control.CommandEntry;
import com.obdelio.xmledit.control.CommandRegistry;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.CommandHistory;
import com.obdelio.xmledit.view.DocumentView;

public final class Repeat extends CommandBase {
	private Command repeatedCmd;
	private String repeatedCmdParam;

	// Ctor ----------------------------------------------------------
	
	public Repeat() {
		super(false, true);
	}

	// prepare() -----------------------------------------------------
	
	public boolean prepare(DocumentView view, String spec, 
			int x, int y)
	{
		this.repeatedCmd = null;
		this.repeatedCmdParam = null;
		
		CommandHistory history = view.getCommandHistory();
		if (history == null) {
			return false;
		}

		// An empty history leaves nothing to repeat.
		int n = history.getEntryCount();
		if (n == 0) {
			return false;
		}

		CommandEntry entry = history.getEntry(n-1);
		this.repeatedCmd = entry.command;

		// Refuses when the last entry is this Repeat instance, which would otherwise call itself.
		if (this.repeatedCmd == this) {
			return false;
		}

		this.repeatedCmdParam = entry.parameter;
		return this.repeatedCmd.prepareCommand(view, 
			this.repeatedCmdParam, x, y);
	}

	// execute() -----------------------------------------------------

	public CommandResult execute(DocumentView view, String spec, 
			int x, int y)
	{
		// Goes straight to doExecute() instead of the inherited execute(); the repeated command's
		// executeCommand() does the real work.
		return doExecute(view, spec, x, y);
	}

	// doExecute() ---------------------------------------------------
	
	public CommandResult doExecute(DocumentView view, String spec, 
			int x, int y)
	{
		CommandResult result = this.repeatedCmd.executeCommand(
			view, this.repeatedCmdParam, x, y);

		this.repeatedCmd = null;
		this.repeatedCmdParam = null;
		
		return result;
	}
	
	/**
	 * Text for the command that Repeat would run, built from the last history entry and the
	 * command registry; null when there is no history or it is empty.
	 */
	static public String getRepeatDescription(DocumentView view) {
		String description = null;
		
		CommandHistory history = view.getCommandHistory();
		if (history != null) {
			int n = history.getEntryCount();

			if (n > 0) {
				CommandRegistry commandRegistry = view.getCommandRegistry();
				CommandEntry entry = history.getEntry(n-1);
				
				description = entry.toString(commandRegistry);
			}
		}

		return description;
	}
}
