package com.obdelio.xmleditapp.desktop;

import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;

public class EditToggleAction extends EditAction {
	public final String selectedParameter;
	public final String selectedValue;

	/**
	 * The action's selected state is given by:
	 * cmd.prepare(docView, selectedParameter, -1, -1) &&
	 * the string form of cmd.doExecute(docView, selectedParameter, -1, -1).value
	 * ("null" if none) equals selectedValue.
	 */
	public EditToggleAction(String commandName, String commandIcon, 
			String selectedParameter, String selectedValue, boolean nullParameter) {
		super(commandName, commandIcon, nullParameter);

		this.selectedParameter = selectedParameter;
		this.selectedValue = selectedValue;
	}

	/**
	 * Refreshes the toggle because running the command may change its state.
	 */
	public void doIt() {
		super.doIt();
		setSelected(getSelectedState());
	}

	public void updateEnabled() {
		super.updateEnabled();
		// The selected state of the JToggleButton/JCheckBoxMenuItem
		// must be maintained explicitly.
		setSelected(isEnabled() ? getSelectedState() : false);
	}

	/**
	 * Really runs prepare and doExecute with selectedParameter. A missing view, a non-CommandBase
	 * command or a failure all yield unselected.
	 */
	protected boolean getSelectedState() {
		DocumentView docView = app.getActiveDocumentView();

		if (docView != null && (command instanceof CommandBase)) {
			CommandBase cmd = (CommandBase) command;
			String param = selectedParameter;

			if (cmd.prepare(docView, param, -1, -1)) {
				CommandResult result = cmd.doExecute(docView, param, -1, -1);

				if (CommandResult.isDone(result)) {
					// A null value is compared as the string "null".
					String value = (result.value == null) ? "null" : 
						result.value.toString();
					return value.equals(selectedValue);
				}
			}
		}

		return false;
	}
}
