/*
 * Opens a dialog around a CharacterPane so a character can be picked for the document view.
 * prepare only requires a dot, and it may parse a character spec that doExecute passes on as the
 * first displayed character. The pane is created once and reused, and the view is attached to it
 * only while the dialog is open.
 */
package com.obdelio.xmledit.cmd.character;

import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;

public final class InsertSpecialChars extends CommandBase
{
    private int firstDisplayedChar;
    private CharacterPane characterPane;

    public InsertSpecialChars()
    {
	super(false, true);
    }

    public boolean prepare(DocumentView view, String param, int x, int y)
    {
	// -1 means no spec was given, so doExecute leaves the pane's first displayed character
	// unchanged.
	firstDisplayedChar = -1;

	MarkManager mgm = view.getMarkManager();
	if (mgm == null)
	    return false;

	if (mgm.getDot() == null)
	    return false;

	if (param != null) {
	    param = param.trim();
	    if (param.length() > 0) {
		firstDisplayedChar = InsertCharSequence.parseChar(param, null);
		// parseChar returns (char) 0 when parsing fails.
		if (firstDisplayedChar <= 0)
		    return false;
	    }
	}

	return true;
    }

    public CommandResult doExecute(DocumentView view, String param, int x, int y)
    {
	Component parent = view.getDialogParent();
	if (parent == null)
	    return CommandResult.STOPPED;

	if (characterPane == null)
	    characterPane = new CharacterPane();

	characterPane.setDocumentView(view);

	if (firstDisplayedChar >= 0)
	    characterPane.setFirstDisplayedChar((char) firstDisplayedChar);

	final CharacterDialog dlg =
	    new CharacterDialog(parent, Msg.msg("ISC.title"), false,
		characterPane);
	dlg.open(9);

	characterPane.setDocumentView(null);

	return CommandResult.DONE;
    }
}
