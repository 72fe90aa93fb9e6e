/*
 * Redoes the most recent undone edit; it is available only when there is an undo manager and it
 * reports something to redo.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.UndoManager;
import com.obdelio.xmledit.view.DocumentView;

public final class Redo extends CommandBase  {
	// Ctor ----------------------------------------------------------
	
	public Redo() {
		super(false, false);
	}

	// prepare() -----------------------------------------------------
	
	public boolean prepare(DocumentView view, String spec, 
			int x, int y)
	{
		UndoManager undoManager = view.getUndoManager();
		return undoManager != null && undoManager.canRedo();
	}

	// doExecute() ---------------------------------------------------
	
	public CommandResult doExecute(DocumentView view, String spec, 
			int x, int y) 
	{
		UndoManager undoManager = view.getUndoManager();
		undoManager.redo();
		return CommandResult.DONE;
	}
}
