/*
 * Sounds the system beep through the dialog parent's toolkit when a document is open. It returns
 * STOPPED instead when the view supplies no dialog parent.
 */
package com.obdelio.xmleditapp.cmd.helper;

import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;

public final class Beep extends CommandBase
    {
    /// The default constructor.

    public Beep()
	{ super(false, true); }
  
    public boolean prepare(DocumentView view,
		    String args, int x, int y)
	{
	// The arguments are ignored, so an open document is the only requirement.
	return (view.getDocument() != null);
	}

    // -------------------------------------------------------------------

    public CommandResult doExecute(DocumentView view,
		    String args, int x, int y)
	{
	Component parent = view.getDialogParent();
	if (parent == null)
	    return CommandResult.STOPPED;

	parent.getToolkit().beep();
	return CommandResult.DONE;
	}
    }
