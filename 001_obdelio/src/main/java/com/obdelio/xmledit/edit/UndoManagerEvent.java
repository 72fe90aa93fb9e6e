package com.obdelio.xmledit.edit;

/**
 * Sent to {@link UndoManagerListener}s when the actions of an UndoManager change.
 */
public final class UndoManagerEvent
{
    private final UndoManager undoManager;

    public UndoManagerEvent(UndoManager undoManager)
    {
        this.undoManager = undoManager;
    }

    public UndoManager getUndoManager()
    {
        return undoManager;
    }
}
