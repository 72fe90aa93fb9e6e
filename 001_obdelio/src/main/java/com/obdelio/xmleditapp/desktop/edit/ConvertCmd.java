package com.obdelio.xmleditapp.desktop.edit;

import com.obdelio.xmledit.cmd.edit.Convert;
import com.obdelio.xmledit.cmd.edit.FieldChoice;
import com.obdelio.xmledit.cmd.edit.FieldChoices;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Two-step command. The first call lists the field choices and stops. The call made after the user
 * picks a choice performs the conversion.
 */
public class ConvertCmd extends Convert
{
    public ConvertCmd() {
	// The public constructor always creates a non-interactive command.
	this(false);
    }

    protected ConvertCmd(boolean interactive) {
	super(interactive);
    }

    @Override
    public CommandResult execute(DocumentView view, String param, int x, int y) {
	if (getPreparedFieldChoice() != null) {
	    // Step 2: a choice was made.
	    return super.execute(view, param, x, y);
	} else {
	    // Step 1: figure out field choices and wait for the user.
	    return doExecute(view, param, x, y); 
	}
    }

    @Override
    public CommandResult doExecute(DocumentView view, String param, int x, int y) {
	FieldChoices choices;
	FieldChoice choice = getPreparedFieldChoice();

	if (choice == null) {
	    // Step 1: figure out field choices and wait for the user.
	    choices = listFieldChoices(view, param);

	    // Hands the choices to ReplaceCmd. The reset below means this command holds no prepared
	    // choice while it waits.
	    ReplaceCmd.setFieldChoices(view, choices, this, param);
	    resetCommand();
	    return CommandResult.STOPPED;
	} else {
	    // Step 2: a choice was made.
	    CommandResult result = doExecute(view, param, choice);
	    // Reset after step 2 so that a later invocation starts again at step 1.
	    resetCommand();
	    return result;
	}
    }
}
