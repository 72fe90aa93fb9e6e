package com.obdelio.xmledit.cmd;

import com.obdelio.util.StringUtil;
import com.obdelio.xmledit.control.Command;
import com.obdelio.xmledit.control.CommandEntry;
import com.obdelio.xmledit.control.CommandRegistry;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Encapsulates a choice of command entries: the first command entry which
 * can be prepared is the one executed. See {@link CommandEntry}.
 */
public class CommandChoice extends CommandBase
{
	/**
	 * @param choices array of {@link CommandEntry}.
	 * @param repeatable whether this can be repeated.
         * @param recordable whether this can be recorded.
	 */
	public CommandChoice(CommandEntry[] choices, 
		boolean repeatable, boolean recordable)
	{
		super(repeatable, recordable);
		this.choices = choices;
	}

	/**
	 * {@inheritDoc}
	 */
	public CommandChoice copy()
	{
		// Deep copy: the array is cloned, then each entry is copied in place. If any entry copy
		// returns null, the whole copy returns null.
		CommandChoice copy = 
			new CommandChoice(choices.clone(),
				repeatable, recordable);
		
		CommandEntry[] entries = copy.choices;
		for (int i = 0; i < entries.length; ++i) {
			entries[i] = entries[i].copy();
			if (entries[i] == null) {
				return null;
			}
		}
		
		return copy;
	}

	/********************************** <choice>'s command entries ************/
	
	/**
	 * Returns the command entries of this choice.
	 */
	public CommandEntry[] getChoices()
	{
		return choices;
	}
	
	/********************************** CommandBase ***************************/
	
	/**
	 * {@inheritDoc}
	 */
	public boolean prepare(DocumentView docView, String parameter, 
		int x, int y)
	{
		// Cleared first so a failed prepare never leaves a stale command for doExecute.
		preparedCommand = null;
		preparedCommandParameter = null;
		CommandRegistry registry = docView.getCommandRegistry();
		
		for (CommandEntry ce : choices) {
			Command command = ce.getCommand(registry);
			if (command == null || !(command instanceof CommandBase)) {
				continue;
			}
			
			// A null context means %_ is left untouched here; only anonymous variables such as %1
			// are replaced from parameter.
			String cmdParameter = substituteVars(ce.parameter, parameter, null);
			boolean prepared = ((CommandBase)command).prepare(docView, 
				cmdParameter, x, y);
			if (prepared) {
				preparedCommand = (CommandBase)command;
				preparedCommandParameter = cmdParameter;
				// The first entry that prepares wins; later entries are not tried.
				break;
			}
		}
		
		return (preparedCommand != null);
	}
        
	/**
	 * Substitutes variables in <code>text</code>: %_ is replaced by
	 * <code>context</code> (when not <code>null</code>) and anonymous
	 * variables (e.g. %1) by the arguments split from
	 * <code>parameter</code>.
	 *
	 * @param text source string.
	 * @param parameter consumed by {@link com.obdelio.util.StringUtil#substituteVars}.
	 * @param context value of %_; may be <code>null</code>.
	 * @return the substituted string.
         */
	static final String substituteVars(String text, String parameter, Object context)
	{
		// Text without '%' is returned unchanged, without splitting parameter.
		if (text == null || text.indexOf('%') < 0) {
			return text;
		}
		
		char[] varNames = null;
		Object[] varValues = null;
		if (context != null) {
			varNames = VAR_NAMES;
			// The %_ value is stored in a single static array shared by all calls.
			VAR_VALUES[0] = context;
			varValues = VAR_VALUES;
		}
		
		String[] argumentList = null;
		if (parameter != null) {
			argumentList = StringUtil.splitArguments(parameter);
			// An empty argument list is treated like no parameter, so that %1 and similar are not
			// substituted against nothing.
			if (argumentList.length == 0) {
				argumentList = null;
			}
		}
		
		if (varNames == null && argumentList == null) {
			return text;
		}
		
		return StringUtil.substituteVars(text, varNames, varValues,
			argumentList, parameter);
	}

	/**
	 * {@inheritDoc}
	 */
	public CommandResult doExecute(DocumentView docView, String parameter, 
		int x, int y)
	{
		// Requires a prior successful prepare; otherwise preparedCommand is null. The prepared
		// state is cleared afterwards, so each execution needs a new prepare.
		CommandResult result = preparedCommand.doExecute(docView, 
			preparedCommandParameter, x, y);
		preparedCommand = null;
		preparedCommandParameter = null;
		
		// For this commandResult: don't return details.
		return new CommandResult(result.status, result.value, null);
	}

	/********************************** choices *******************************/
	
	/**
	 * Choices (of commands).
	 */
	protected CommandEntry[] choices;
	
	/**
	 * Command prepared by prepare().
	 */
	protected CommandBase preparedCommand;
	
	/**
	 * Parameter prepared by prepare().
	 */
	protected String preparedCommandParameter;

	/********************************** constants *****************************/
	
	protected static final char[] VAR_NAMES = { '_' };
	
	protected static final Object[] VAR_VALUES = new Object[1];
}
