package com.obdelio.xmledit.edit;

/**
 * A listener notified when the actions recorded by an {@link UndoManager}
 * change: a new action, an undo, a redo or a reset.
 */
public interface UndoManagerListener
{
    void undoManagerChange(UndoManagerEvent event);
}
