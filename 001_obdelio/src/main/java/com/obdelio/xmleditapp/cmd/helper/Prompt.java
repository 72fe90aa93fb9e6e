/*
 * Asks the user for a text value in a prompt dialog and returns it. prepare splits the arguments
 * and accepts only two or three, storing them for doExecute, so prepare must run first on the same
 * instance.
 */
package com.obdelio.xmleditapp.cmd.helper;

import com.obdelio.guiutil.PromptDialog;
import com.obdelio.util.StringUtil;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;

public final class Prompt extends CommandBase
    {
    /// The default constructor.

    public Prompt()
	{ super(false, true); }
 
    public boolean prepare(DocumentView view,
		    String args, int x, int y)
	{
	this.args = null;
	if (view.getDocument() != null && args != null) {
	    this.args = StringUtil.splitArguments(args);
	    return (this.args.length >= 2 && this.args.length <= 3);
	}

	return false;
	}

    // -------------------------------------------------------------------

    private String[] args;

    public CommandResult doExecute(DocumentView view,
		    String args, int x, int y)
	{
	Component parent = view.getDialogParent();
	if (parent == null)
	    return CommandResult.STOPPED;

	PromptDialog dialog = new PromptDialog(parent, false, false);

	// The first two arguments and the optional third, null when absent, go to the dialog along
	// with the document's source URL; a null answer means the user canceled.
	String s = dialog.getValue(this.args[0], this.args[1], 
			(this.args.length == 3 ? this.args[2] : null),
			view.getDocument().getSourceURL(), true);

	if (s == null)
	    return CommandResult.CANCELED;

	return CommandResult.done(s);
	}
    }
