/*
 * Implements the command that types its argument string into the document view, either inserting
 * or overwriting. prepare refuses a null or empty string and otherwise defers to
 * view.canInsertString; doExecute passes the text to view.insertString with an overwrite flag
 * resolved from the mode fixed at construction.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.MacroRecorder;

public class InsertString extends CommandBase
    implements MacroRecorder.InsertString
{
    /**
     * FALSE and TRUE force the flag, while AUTO reads the view's overwrite setting anew each time
     * the command runs.
     */
    protected enum OverwriteMode {
	FALSE,
	TRUE,
	AUTO
    };

    private final OverwriteMode overwriteMode;

    // ---------------------------------------------------------------
    // Constructor(s).
    // ---------------------------------------------------------------

    public InsertString()
    {
	// The public constructor always inserts without overwriting.
	this(OverwriteMode.FALSE);
    }

    protected InsertString(OverwriteMode overwriteMode)
    {
        super(/*mutable*/false, /*validationNeeded*/true);

	this.overwriteMode = overwriteMode;
    }

    // ---------------------------------------------------------------
    // Parent class overriden methods.
    // ---------------------------------------------------------------

    @Override public boolean prepare(
        DocumentView view, String s, int x, int y)
    {
        if (s == null || s.length() == 0) {
            return false;
        }

        return view.canInsertString();
    }

    @Override public CommandResult doExecute(
        DocumentView view, String text, int x, int y)
    {
	view.insertString(text, overwriteMode(view));

        return CommandResult.DONE;
    }

    /**
     * Resolves the fixed mode into a boolean for this call; AUTO reads view.getOverwriteMode.
     */
    private final boolean overwriteMode(DocumentView view)
    {
	boolean overwrite;

	switch (overwriteMode) {
	case FALSE:
	    overwrite = false;
	    break;
	case TRUE:
	    overwrite = true;
	    break;
	default:
	    overwrite = view.getOverwriteMode();
	    break;
	}

	return overwrite;
    }
}
