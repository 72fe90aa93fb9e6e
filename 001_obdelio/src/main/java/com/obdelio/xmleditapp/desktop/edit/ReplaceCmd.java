package com.obdelio.xmleditapp.desktop.edit;

import com.obdelio.xmledit.cmd.edit.ChooseFieldCommand;
import com.obdelio.xmledit.cmd.edit.FieldChoices;
import com.obdelio.xmledit.cmd.edit.Replace;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.desktop.App;
import com.obdelio.xmleditapp.desktop.AppPart;

/**
 * Two-step command. When the application has an {@link EditPane}, the first call lists the field
 * choices in this pane and stops; the call made after the user picks a choice performs the
 * replacement. Without such pane, the user picks a choice in a dialog box.
 */
public class ReplaceCmd extends Replace
{
    @Override
    public CommandResult execute(DocumentView view, String param, int x, int y)
    {
	if (getPreparedFieldChoice() == null &&
	    setFieldChoices(view, listFieldChoices(view, param), this, param)) {
	    resetCommand();
	    return CommandResult.STOPPED;
	}

	return super.execute(view, param, x, y);
    }

    /**
     * Shows choices in the {@link EditPane} of the application of view, making command, with its
     * parameter, the command applied to the choice picked by the user. Returns false if there is
     * no such pane.
     */
    static boolean setFieldChoices(DocumentView view, FieldChoices choices,
				   ChooseFieldCommand command, String param)
    {
	App app = App.getApp(view);
	if (app == null || choices == null)
	    return false;

	for (AppPart part : app.getParts()) {
	    if (part instanceof EditPane) {
		app.ensurePartIsVisible(part);
		((EditPane) part).setFieldChoices(choices, command, param);
		return true;
	    }
	}

	return false;
    }
}
