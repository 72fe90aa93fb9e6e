/*
 * Switches a view's overwrite mode by command name: "toggle" flips it, "on" and "off" set it, and
 * "isOn" only reads it. When the mode actually changes, the document's listeners get an
 * OverwriteModeEvent. Every call returns the resulting state as a Boolean.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;

/**
  Toggles overwrite mode.
*/
public final class OverwriteMode extends CommandBase
{
    public OverwriteMode()
    {
	super(false, true);
    }

    public boolean prepare(DocumentView docView, 
			   String name, int x, int y)
    {
	// Any other name, null included, makes the command unavailable.
	return ("toggle".equals(name) ||
		"isOn".equals(name) ||
		"on".equals(name) || "off".equals(name));
    }
    
    public CommandResult doExecute(DocumentView docView,
                                   String name, int x, int y)
    {
	boolean on = docView.getOverwriteMode();
	boolean changed = false;

	if ("toggle".equals(name)) {
	    on = !on;
	    docView.setOverwriteMode(on);
	    changed = true;
	} else if ("on".equals(name)) {
	    if (!on) {
		on = true;
		docView.setOverwriteMode(on);
		changed = true;
	    }
	} else if ("off".equals(name)) {
	    if (on) {
		on = false;
		docView.setOverwriteMode(on);
		changed = true;
	    }
	}

	if (changed) {
	    // One event object is reinitialized and reused for every notification.
	    event.initialize(this, docView);
	    docView.getDocument().notifyDocumentListeners(event);
	}

        return CommandResult.done(on ? Boolean.TRUE : Boolean.FALSE);
    }

    // Instance vars. ---

    private OverwriteModeEvent event = new OverwriteModeEvent();
}
