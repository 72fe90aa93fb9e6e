/*
 * Scrolls the view so that the current text selection is centered, or else the selected nodes, or
 * else the caret. prepare accepts the command when a mark manager exists with either a DOT or a
 * selected node. doExecute stops when the view has no dialog parent.
 */
package com.obdelio.xmledit.cmd.select;

import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Rectangle;

/**
 * Center the caret or other mark such as selection end-points on screen 
 * (if possible).
 */
public final class Center extends CommandBase {
    public Center() {
	super(false, true);
    }	

    @Override
    public boolean prepare(DocumentView view, String name, int x, int y) {
	// Do not require a selection.
	MarkManager markManager = view.getMarkManager();
	if (markManager == null)
	    return false;

	return (markManager.getDot() != null || 
		markManager.getSelected() != null);
    }	

    @Override
    public CommandResult doExecute(DocumentView view, String params,
				   int x, int y) {
	if (view.getDialogParent() == null)
	    return CommandResult.STOPPED;

	// Fallback order is text selection bounds, then node selection bounds, then caret bounds, and
	// the first non-null one wins.
	Rectangle entity = view.getTextSelectionBounds();
	if (entity == null) {
	    entity = view.getNodeSelectionBounds();
	    if (entity == null) {
		entity = view.getCaretBounds();
	    }
	}

	// A rectangle with zero width or height is not centered, yet the command still reports DONE.
	if (entity != null && entity.width > 0 && entity.height > 0) {
	    view.centerRectangle(entity, true, true, true);
	}

	return CommandResult.DONE;
    }
}
