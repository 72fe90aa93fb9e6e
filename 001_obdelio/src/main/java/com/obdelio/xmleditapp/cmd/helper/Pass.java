/*
 * Always prepares and always succeeds, returning the trimmed argument text as the result value, or
 * null when the arguments are missing or blank. No document or dialog parent is needed.
 */
package com.obdelio.xmleditapp.cmd.helper;

import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;

public final class Pass extends CommandBase
    {
    /// The default constructor.

    public Pass()
	{ super(false, true); }
 
    public boolean prepare(DocumentView view,
		    String args, int x, int y)
	{
	return true;
	}

    // -------------------------------------------------------------------

    public CommandResult doExecute(DocumentView view,
		    String args, int x, int y)
	{
	if (args != null) {
	    args = args.trim();
	    if (args.length() == 0) 
		args = null;
	}

	return CommandResult.done(args);
	}
    }
