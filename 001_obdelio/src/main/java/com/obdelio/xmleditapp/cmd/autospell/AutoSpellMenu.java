/*
 * Contextual-menu command that opens the spell checker popup at the given point by delegating to
 * its own AutoSpellCheckerControl with the "popupMenu" parameter.
 */
package com.obdelio.xmleditapp.cmd.autospell;

import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.view.DocumentView;

public final class AutoSpellMenu extends CommandBase
{
	private AutoSpellCheckerControl autoSpellCheckerControl;

	public AutoSpellMenu()
	{
		super(false, false);
		autoSpellCheckerControl = new AutoSpellCheckerControl();
	}

	@Override
    public boolean prepare(DocumentView docView, String pm, int dx, int dy)
	{
        // The popup is refused when there is no mark manager, when something is selected, or when
        // both dot and mark are set; otherwise the control decides, which requires an active
        // checker.
        boolean enabled = false;
        
		// flag set if there is no mark manager or if something is selected.
        boolean doNothing;
        MarkManager sharedMarks = docView.getMarkManager();
        if (sharedMarks == null) {
            doNothing = true;
        } else if (sharedMarks.getSelected() != null) {
            doNothing = true;
        } else if (sharedMarks.getDot() != null &&
                   sharedMarks.getMark() != null) {
            doNothing = true;
        } else {
            doNothing = false;
        }

        // enabled only if:
        enabled = !doNothing;
        if (!enabled) {
            return false;
        }
        
        enabled = autoSpellCheckerControl.prepare(docView, "popupMenu", dx, dy);
		return enabled;
	}

	@Override
    public CommandResult doExecute(DocumentView docView, String pm, int dx, int dy)
	{
		if (docView.getDialogParent() == null) {
			return CommandResult.STOPPED;
		}

		// The parameter is ignored and the control's result is dropped; DONE is returned whatever
		// the control reports.
		autoSpellCheckerControl.doExecute(docView, "popupMenu", dx, dy);
		return CommandResult.DONE;
	}
}
