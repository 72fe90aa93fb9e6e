package com.obdelio.xmledit.cmd;

import com.obdelio.xmledit.control.Command;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.CommandHistory;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.MacroRecorder;

/**
 * The base class for commands acting on a {@link DocumentView}.
 */
public abstract class CommandBase implements Command
{
	/**
	 * Private no-argument constructor, so subclasses must go through the two-flag constructor
	 * below.
	 */
	private CommandBase()
	{
	}

	protected CommandBase(boolean repeatable, boolean recordable)
	{
		this.repeatable = repeatable;
		this.recordable = recordable;
	}
	
	public boolean isRepeatable()
	{
		return repeatable;
	}
	
	public boolean isRecordable()
	{
		return recordable;
	}
	
	/********************************** Command *******************************/
	
	/**
	 * {@inheritDoc}
	 */
	public boolean prepareCommand(Gadget gadget, String parameter,
		int x, int y)
	{
		// The gadget must be a DocumentView; any other Gadget makes this cast throw
		// ClassCastException.
		return prepare((DocumentView)gadget, parameter, 
			x, y);
	}

	/**
	 * {@inheritDoc}
	 */
	public CommandResult executeCommand(Gadget gadget, String parameter, 
		int x, int y)
	{
		return execute((DocumentView)gadget, parameter, 
			x, y);
	}
	
	/********************************** Commands ******************************/
	
	/**
	 * Pretends to execute the command. If for example this command is
	 * disabled in our current context or one of its parameters has an
	 * illegal value, returns <code>false</code>. Returns <code>
	 * true</code> if command execution would succeed if actually done.
	 * 
	 * @param docView the document view on which the command will act.
	 * @param parameter an arbitrary string.
	 * @param x x coordinate of the triggering event or -1.
	 * @param y y coordinate of the triggering event or -1.
         *
	 * @return <code>true</code> if command execution would succeed if 
         * actually done; <code>false</code> otherwise.
	 */
	public abstract boolean prepare(DocumentView docView, String parameter,
		int x, int y);
	
	/**
	 * Executes the command by:
	 * <pre>
	 * result = doExecute(docView, parameter, x, y);
	 * if result.status is DONE and isRepeatable() and <code>docView</code>
         * has a command history
	 * 	add the command to the command history of <code>docView</code>;
	 * if record in progress
	 * 	if result.status is DONE and isRecordable()
	 * 		record the command using <code>docView</code>'s macro
         *              recorder;
	 * 	else
	 * 		dispose <code>docView</code>'s macro recorder;
	 * </pre>
	 * 
	 * @return result.
	 */
	public CommandResult execute(DocumentView docView, String parameter,
		int x, int y)
	{
		// doExecute runs first. History, recording and listener notification below all depend on
		// its result.
		CommandResult result =
			doExecute(docView, parameter, x, y);
		
		// Remembered so listeners are notified only after the macro recorder has handled this
		// command.
		boolean addedToCommandHistory = false;
		
		if (CommandResult.isDone(result)) {
			if (isRepeatable()) {
				CommandHistory history = docView.getCommandHistory();
				if (history != null) {
					// The repeat parameter and description come from the result details. For
					// example, details {"p", "Desc"} store "p" and "Desc", while no details store
					// the original parameter and a null description.
					history.addEntry(this, getRepeatParameter(result, parameter), 
						getCommandDescription(result));
					addedToCommandHistory = true;
				}
			}
		}

		// While a macro is being recorded, a command that is not recordable, or one that did not
		// finish as done, ends the recording instead of leaving a partial macro.
		MacroRecorder recorder = docView.getMacroRecorder();
		if (recorder != null) {
			if (CommandResult.isDone(result)) {
				if (isRecordable()) {
					recorder.record(this,
						getRepeatParameter(result, parameter));
				} else {
					// The registry label names the offending command in the message shown when
					// recording stops.
					String label = docView.getCommandRegistry().getLabel(this);
					recorder.dispose(Msg.msg("CB.commandNotRecordable", label));
				}
			} else {
				String label = docView.getCommandRegistry().getLabel(this);
				recorder.dispose(Msg.msg("CB.commandFailed", label));
			}
		}
		
		// Fired only when a history entry was really added, so failed or non-repeatable commands
		// do not notify context listeners.
		if (addedToCommandHistory) {
			docView.notifyContextChangeListeners();
		}
		
		return result;
	}
	
	/**
	 * Returns the parameter to use when repeating or recording the command:
	 * the first item of a two-item string array detail, the string form of
	 * any other detail, else <code>parameter</code>.
	 */
	private static final String getRepeatParameter(CommandResult result, 
		String parameter)
	{
		// A String[] of exactly two items is read as {parameter, description}. Any other non-null
		// details, including arrays of other lengths, become the parameter through toString().
		if (result != null && result.details != null) {
			if (result.details instanceof String[] &&
			    ((String[])result.details).length == 2) {
				parameter = ((String[])result.details)[0];
			} else {
				parameter = result.details.toString();
			}
		}
		
		return parameter;
	}
	
	/**
	 * Returns the second item of a two-item string array detail, if any.
	 */
	private static final String getCommandDescription(CommandResult result)
	{
		String description = null;
		
		// Only the two-item String[] form carries a description; every other case yields null.
		if (result != null && result.details != null &&
		    result.details instanceof String[] &&
		    ((String[])result.details).length == 2) { 
			description = ((String[])result.details)[1];
		}
		
		return description;
	}
	
	/**
	 * Executes the command. Same as <code>execute</code> does <i>except</i>
	 * that it does not invoke the macro recorder and does not add the command
	 * to the command history ({@link #execute} takes care of this).
	 */
	public abstract CommandResult doExecute(DocumentView docView, 
		String parameter, int x, int y);
	
	/**
	 * Prepares then executes the command registered under
	 * <code>commandId</code>. Returns <code>null</code> if there is no such
	 * command or if it cannot be prepared.
	 */
	public static CommandResult doExecuteByName(
		DocumentView docView, String commandId, String parameter, 
		int x, int y)
	{
		// Runs prepare then doExecute directly, so nothing is added to the command history or the
		// macro recorder. Commands that are not CommandBase also return null.
		Command command = docView.getCommandRegistry().getCommand(commandId);
		if (command != null && command instanceof CommandBase) {
			if (((CommandBase)command).prepare(docView, parameter, 
				x, y)) {
				return ((CommandBase)command).doExecute(docView, 
					parameter, x, y);
			}
		}
		
		return null;
	}

	/**
	 * Returns the parameter to record for repeating this command when it
	 * was executed with <code>parameter</code>: <code>parameter</code>
	 * itself, unless a subclass rebuilds it.
	 */
	protected String makeRepeatParameter(String parameter)
	{
		return parameter;
	}

	/********************************** friends *******************************/
	
	/**
	 * Whether this command may be repeated.
	 */
	protected boolean repeatable;
	
	/**
	 * Whether this command may be recorded.
	 */
	protected boolean recordable;
}
