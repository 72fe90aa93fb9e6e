/*
 * Undo command: prepare succeeds only when the view has an undo manager that can undo, and
 * `doExecute` undoes one action. The static `getUndoDescription` reads the label of the next undo
 * or redo action for display.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.UndoManager;
import com.obdelio.xmledit.view.DocumentView;

/**
   Undoes last undoable action.
*/
public final class Undo extends CommandBase {
    public Undo() {
        super(false, false);
    }

    public boolean prepare(DocumentView view, String param, 
                           int x, int y) {
        UndoManager manager = view.getUndoManager();
        // A view without an undo manager disables the command.
        return manager != null && manager.canUndo();
    }

    public CommandResult doExecute(DocumentView view, String param,
                                   int x, int y) {
        view.getUndoManager().undo();
        return CommandResult.DONE;
    }

    // Returns the description of the next action to be undone (or redone),
    // or null if there is none.
    public static String getUndoDescription(DocumentView view, boolean redo) {
        String description = null;
        UndoManager manager = view.getUndoManager();

        if (manager != null) {
            // `redo` picks whether the top redo action or the top undo action is read.
            UndoManager.Action action = (redo ?
                                         manager.getTopRedoAction() :
                                         manager.getTopUndoAction());
            
            if (action != null) {
                description = action.getDescription();
                // Falls back to the action's default description when none was set.
                if (description == null)
                    description = action.getDefaultDescription();
            }
        }

        return description;
    }
}
