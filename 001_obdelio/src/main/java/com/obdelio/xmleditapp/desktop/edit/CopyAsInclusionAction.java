/*
 * Copies the selection as an inclusion through the action's command, adding "[multipleInstances]"
 * to the parameter when the action was triggered with shift.
 */
package com.obdelio.xmleditapp.desktop.edit;

import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.desktop.EditAction;

import java.awt.event.ActionEvent;

public final class CopyAsInclusionAction extends EditAction
{
    /**
     * Set from the shift state on each actionPerformed before doIt runs. A direct call to doIt
     * reuses whatever value was set last.
     */
    private boolean multipleInstances;

    public CopyAsInclusionAction() {
	super("copyAsInclusion", "[implicitElement]", true);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
	multipleInstances = wasShiftClick(e);
	// Let doIt() do the actual work.
	doIt();
    }

    @Override
    public void doIt() {
	DocumentView view = app.getActiveXMLDocumentView();
	if (view == null) return;

	String param = 
	    multipleInstances ? 
	    "[implicitElement][multipleInstances]" :
	    "[implicitElement]";

	// The command executes only after a successful prepare, with coordinates -1 like the other
	// edit actions.
	if (command.prepareCommand(view, param, -1, -1))
	    command.executeCommand(view, param, -1, -1);
    }
}
