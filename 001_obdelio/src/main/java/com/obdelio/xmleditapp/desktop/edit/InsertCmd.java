/*
 * Two-step insertion, in the same way as ReplaceCmd. If no field choice is prepared, the choices
 * are listed in the edit pane and the command stops. Otherwise the insertion is performed.
 */
package com.obdelio.xmleditapp.desktop.edit;

import com.obdelio.xmledit.cmd.edit.Insert;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Two-step command: see {@link ReplaceCmd}.
 */
public class InsertCmd extends Insert
{
    @Override
    public CommandResult execute(DocumentView view, String param, int x, int y)
    {
	if (getPreparedFieldChoice() == null &&
	    ReplaceCmd.setFieldChoices(view, listFieldChoices(view, param), this, param)) {
	    // If no edit pane exists, setFieldChoices returns false and super.execute runs at once.
	    resetCommand();
	    return CommandResult.STOPPED;
	}

	return super.execute(view, param, x, y);
    }
}
