package com.obdelio.xmledit.edit;

/**
 * Sent to {@link UndoListener}s when an action is undone or redone.
 */
public final class UndoEvent
{
    private final UndoManager undoManager;

    public UndoEvent(UndoManager undoManager)
    {
        this.undoManager = undoManager;
    }

    public UndoManager getUndoManager()
    {
        return undoManager;
    }
}
