package com.obdelio.xmledit.cmd.select;

import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.edit.TextOffset;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Select content between a "begin", "extend" or "end" phase 
 * (usually executed by a drag-and-drop).
 * <p>Parameter must be one of "begin", "end" or "extend".
 *
 * When view has a system selection, the selection made by this
 * command also becomes the new system selection.
 */
public final class SelectAt extends CommandBase {
    /**
     * extendingSelection stays true from a successful begin until the next end.
     * updateSystemSelection is set each time selectTo gets past picking text.
     */
    private boolean extendingSelection, updateSystemSelection;
    /**
     * This buffer is reused. prepare clears its text before each run.
     */
    private TextOffset textOffset = new TextOffset();

    public SelectAt() {
	super(false, false);
    }

    @Override
    public boolean prepare(DocumentView view, String name, int x, int y) {
	// Do not require a selection.
	textOffset.text = null;
	return (view.getDocument() != null);
    }

    @Override
    public CommandResult doExecute(DocumentView view, String params,
				   int x, int y) {
	if (view.getDialogParent() == null)
	    return CommandResult.STOPPED;

	MarkManager markManager = view.getMarkManager();

	TextLocation dot = markManager.getDot();
	// With no caret, only the end phase does anything: it selects a node at the point.
	if (dot == null) {
	    if ("end".equals(params)) {
		// An implicit selectNode.
		// extendingSelection is not initialized, view focus
		// changed, etc.
		
		CommandBase.doExecuteByName(view, "selectNodeAt", 
					    null, x, y);
	    }

	    return CommandResult.DONE;
	}

	if ("begin".equals(params)) {
	    extendingSelection = false;
	    updateSystemSelection = false;

	    // A begin outside text leaves extendingSelection false, so extend phases are ignored and
	    // end falls back to selectNodeAt.
	    if (!view.pickText(x, y, textOffset))
		return CommandResult.DONE;

	    markManager.beginMark();

	    markManager.remove("MARK");
	    markManager.remove("SELECTED");	
	    markManager.remove("SELECTED2");

	    dot.moveTo(textOffset.text, textOffset.offset);

	    markManager.endMark();
	    extendingSelection = true;	    
	} else if ("extend".equals(params)) {
	    if (extendingSelection)
		selectTo(view, markManager, dot, x, y);
	    // Else just ignore the "extend" phase.
	} else if ("end".equals(params)) {
	    if (extendingSelection) {
		extendingSelection = false;

		if (updateSystemSelection) {
		    updateSystemSelection = false;
		    // The system selection is updated once, at the end phase, rather than on every extend.
		    SelectText.updateSystemSelection(view, markManager.getMark(), dot);
		}
	    } else {
		// An implicit selectNode.
		// extendingSelection is not initialized, view focus
		// changed, etc.

		CommandBase.doExecuteByName(view, "selectNodeAt", 
					    null, x, y);
	    }
	} else {
	    // One-shot (not an intrinsic command).

	    extendingSelection = false;
	    // Reset first so that only a selectTo that reached a text position updates the system
	    // selection.
	    updateSystemSelection = false;
	    selectTo(view, markManager, dot, x, y);
	    if (updateSystemSelection) {
		updateSystemSelection = false;
		SelectText.updateSystemSelection(view, markManager.getMark(), dot);
	    }
	}

	return CommandResult.DONE;
    }

    // Private

    private void selectTo(DocumentView view, MarkManager markManager, 
			  TextLocation dot, int x, int y) {
	// The pointer position is scrolled into view before text is picked there.
	view.makeRectangleVisible(x, y, 1, 1);

	if (!view.pickText(x, y, textOffset))
	    return;

	markManager.beginMark();

	TextLocation mark = markManager.getMark();
	// This turns a node selection into a text selection anchored at the current caret.
	if (mark == null) {
	    // Selection begins out of text (i.e. a selectNodeAt has been
	    // performed) => change it to a selectTextAt.

	    markManager.remove("SELECTED");
	    markManager.remove("SELECTED2");
	    mark = markManager.add("MARK",
				   dot.getTextNode(), dot.getOffset());
	}

	dot.moveTo(textOffset.text, textOffset.offset);

	if (mark.getTextNode() == dot.getTextNode() &&
	    mark.getOffset() == dot.getOffset()) {
	    // New position is the same as where the selection began.

	    mark.remove();
	}

	markManager.endMark();

	// This is set even when the mark was just removed because the selection collapsed.
	updateSystemSelection = true;
    }
}
