/*
 * Shows a message dialog whose kind comes from a tag at the start of the trimmed argument text.
 * prepare requires an open document and non-null arguments. doExecute returns STOPPED when the
 * view gives no dialog parent, and DONE after the dialog.
 */
package com.obdelio.xmleditapp.cmd.helper;

import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;

public final class Alert extends CommandBase
    {
    /// The default constructor.

    public Alert()
	{ super(false, true); }
 
    public boolean prepare(DocumentView view,
		    String args, int x, int y)
	{
	return view.getDocument() != null && args != null;
	}

    public CommandResult doExecute(DocumentView view,
		    String args, int x, int y)
	{
	Component parent = view.getDialogParent();
	if (parent == null)
	    return CommandResult.STOPPED;

	String msg = args.trim();

	// info = default

	if (msg.startsWith("[ERROR]")) {
	    msg = msg.substring(7);
	    com.obdelio.guiutil.Alert.showError(parent, msg.trim());
	} else if (msg.startsWith("[WARNING]")) {
	    msg = msg.substring(9);
	    com.obdelio.guiutil.Alert.showWarning(parent, msg.trim());
	} else {
	    if (msg.startsWith("[INFO]"))
		msg = msg.substring(6);

	    com.obdelio.guiutil.Alert.showInfo(parent, msg.trim());
	}

	return CommandResult.DONE;
	}
    }
