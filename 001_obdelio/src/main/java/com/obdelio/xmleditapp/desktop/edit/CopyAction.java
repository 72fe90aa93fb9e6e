/*
 * Copy action that switches commands on the shift key. A shift-click runs the registered
 * "copyChars" command on the active XML view with the "[separateParagraphs]" option added. A plain
 * click, or a registry without "copyChars", falls back to doIt.
 */
package com.obdelio.xmleditapp.desktop.edit;

import com.obdelio.xmledit.control.Command;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.desktop.EditAction;

import java.awt.event.ActionEvent;

public final class CopyAction extends EditAction
{
    private Command copyChars;
    private final String copyCharsParam;

    public CopyAction() {
	super("copy", "[implicitElement]", true);
	this.copyCharsParam = "[implicitElement][separateParagraphs]";
    }

    @Override
    public void actionPerformed(ActionEvent e) {
	if (wasShiftClick(e)) {
	    // Execute the copyChars command when shift key is pressed.

	    if (copyChars == null) {
		copyChars = app.getCommandEnv().getCommandRegistry().getCommand("copyChars");
	    }

	    if (copyChars != null) {
		DocumentView view = app.getActiveXMLDocumentView();
		if (view != null && 
		    copyChars.prepareCommand(view, copyCharsParam, -1, -1)) {

		    copyChars.executeCommand(view, copyCharsParam, -1, -1);
		}

		// Returns even when there is no view or preparation fails, so a shift-click never also
		// runs the plain copy.
		return;
	    }
	}

	doIt();
    }
}
