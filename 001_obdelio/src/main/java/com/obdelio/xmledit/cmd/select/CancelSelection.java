/*
 * Clears the current selection while leaving the DOT where it is. It removes the MARK, SELECTED
 * and SELECTED2 marks inside one beginMark/endMark bracket. prepare asks only that the view has a
 * document.
 */
package com.obdelio.xmledit.cmd.select;

import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Remove selection (all marks except the DOT).
 */
public final class CancelSelection extends CommandBase {
    public CancelSelection() {
	super(false, true);
    }

    @Override
    public boolean prepare(DocumentView view, String name, int x, int y) {
	// Do not require a selection.
	return (view.getDocument() != null);
    }

    @Override
    public CommandResult doExecute(DocumentView view, String params,
				   int x, int y) {
	MarkManager markManager = view.getMarkManager();
	// Every mark change in this package sits between beginMark and endMark, and the three removals
	// are grouped in one such bracket.
	markManager.beginMark();

	markManager.remove("MARK");
	markManager.remove("SELECTED");
	markManager.remove("SELECTED2");

	markManager.endMark();

	return CommandResult.DONE;
    }
}
