/*
 * Ends a command with a result carrying a reason. prepare stores the trimmed argument text and
 * refuses missing or blank arguments; doExecute returns a stopped or failed result depending on
 * the stop flag. The stored reason ties prepare and doExecute to one instance.
 */
package com.obdelio.xmleditapp.cmd.helper;

import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;

public class Fail extends CommandBase
    {
    /// The default constructor.

    public Fail()
	{ this(false); }

    /**
     * Subclasses pass true to get stopped results instead of failed ones.
     */
    protected Fail(boolean stop)
	{ 
	super(false, true); 
	this.stop = stop; 
	}

    public static Fail INSTANCE = new Fail();

    // -------------------------------------------------------------------

    protected final boolean stop;

    private String reason;
  
    public boolean prepare(DocumentView view,
		    String args, int x, int y)
	{
	reason = null;

	String s;

	if (args != null && (s = args.trim()).length() > 0)
	    reason = s;

	return (reason != null);
	}

    public CommandResult doExecute(DocumentView view,
		    String args, int x, int y)
	{
	CommandResult res = (stop ? CommandResult.stopped(reason) :
		    		    CommandResult.failed(reason));
	// Clearing the reason keeps a later run from reusing it without a new prepare.
	reason = null;
	return res;
	}
    }
