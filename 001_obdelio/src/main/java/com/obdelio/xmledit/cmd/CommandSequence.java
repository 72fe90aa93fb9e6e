package com.obdelio.xmledit.cmd;

import com.obdelio.xmledit.control.Command;
import com.obdelio.xmledit.control.CommandEntry;
import com.obdelio.xmledit.control.CommandRegistry;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.UndoManager;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Executes a sequence of command entries, one after the other.
 */
public class CommandSequence extends CommandBase
{
	public CommandSequence(CommandEntry[] sequence, 
		boolean repeatable, boolean recordable,
		boolean undoable, String undoLabel)
	{
		super(repeatable, recordable);
		this.sequence = sequence;
		this.undoable = undoable;
		this.undoLabel = undoLabel;
	}

	/**
	 * {@inheritDoc}
	 */
	public CommandSequence copy()
	{
		// Deep copy like CommandChoice.copy: a null entry copy makes the whole copy null.
		CommandSequence copy = 
			new CommandSequence(sequence.clone(),
				repeatable, recordable, undoable, undoLabel);

		CommandEntry[] entries = copy.sequence;
		for (int i = 0; i < entries.length; ++i) {
			entries[i] = entries[i].copy();
			if (entries[i] == null) {
				return null;
			}
		}

		return copy;
	}

	/********************************** <sequence>'s command entries **********/

	public CommandEntry[] getSequence()
	{
		return sequence;
	}

	/**
	 * Returns <code>true</code> if the entire sequence, when executed, 
         * counts as a <code>beginMerge</code> and <code>endMerge</code>.
         */
	public boolean isUndoable()
	{
		return undoable;
	}

	public String getUndoLabel()
	{
		return undoLabel;
	}

	/********************************** CommandBase ***************************/

	/**
	 * {@inheritDoc}
	 */
	public boolean prepare(DocumentView docView, String parameter,
		int x, int y)
	{
		// An empty or null sequence can never be executed.
		if (sequence == null || sequence.length == 0) {
			return false;
		}

		// It makes no sense to invoke prepare() on each item of the sequence
                // since each item's prepare() requires the execution done by the
                // previous item. We simply prepare the 1st command.
                
		CommandEntry ce = sequence[0];
		Command command = ce.getCommand(docView.getCommandRegistry());
		if (command == null || !(command instanceof CommandBase)) {
			return false;
		}
		
		// "" as context replaces %_ with an empty string, matching the first step of
		// executeSequence when there is no previous value.
		parameter = CommandChoice.substituteVars(ce.parameter,
			parameter, "");
		return ((CommandBase)command).prepare(docView,
			parameter, x, y);
	}

	/**
	 * {@inheritDoc}
         */
	public CommandResult doExecute(DocumentView docView, String parameter,
		int x, int y)
	{
		UndoManager undoManager = null;
		// When undoable, all edits of the sequence merge into one undo step. Without an undo
		// manager, the sequence runs unmerged.
		if (undoable) {
			undoManager = docView.getUndoManager();
			if (undoManager != null) {
				undoManager.beginMerge();
			}
		}
		
		CommandResult result;
		try {
			result = executeSequence(docView, parameter, 
				x, y);
		} finally {
			if (undoManager != null) {
				undoManager.endMerge(undoLabel != null 
					? undoLabel : "(command sequence)"); //NOI18N
			}
		}
		
		// For this commandResult: don't return details.
		return new CommandResult(result.status, result.value, null);
	}

	/********************************** <sequence>'s command entries **********/

	/**
	 * <sequence>'s command entries.
	 */
	protected CommandEntry[] sequence;

	/**
	 * Sequence as a whole acts as a <code>beginMerge</code> and 
         * <code>endMerge</code>.
         */
	protected boolean undoable;

	protected String undoLabel;

	/**
	 * Executes each command entry in turn; stops and returns
	 * <code>FAILED</code> as soon as one of them cannot be executed.
	 */
	protected CommandResult executeSequence(DocumentView docView, String parameter,
		int x, int y)
	{
		// Starts as FAILED, so the first entry's %_ is FAILED's value, or "" when that value is
		// null.
		CommandResult result = CommandResult.FAILED;
		CommandRegistry registry = docView.getCommandRegistry();

		for (int i = 0, n = sequence.length; i < n; ++i) {
			CommandEntry ce = sequence[i];
			Command command = ce.getCommand(registry);
			if (command == null) {
				return CommandResult.FAILED;
			}
			if (!(command instanceof CommandBase)) {
				return CommandResult.FAILED;
			}

			// Substitute anonymous variables (e.g. %1) using the arguments
			// of parameter and %_ using the previous result.value.

			String cmdParameter = CommandChoice.substituteVars(ce.parameter,
				parameter, result.value == null ? "" : result.value);

			// It makes no sense to prepare commands 2 to n before
			// executing the sequence since these are expected to operate
			// on a context updated by the previously executed command.

			if (i > 0) {
				boolean prepared = ((CommandBase)command).prepare(docView,
					cmdParameter, x, y);
                                
				if (!prepared) {
					return CommandResult.FAILED;
				}
			}

			result = ((CommandBase)command).doExecute(docView,
				cmdParameter, x, y);

			// Any step that is not done aborts the rest. Earlier steps stay applied, but they are
			// merged when undoable.
			if (!CommandResult.isDone(result)) {
				return CommandResult.FAILED;
			}
		}

		return result;
	}
}
