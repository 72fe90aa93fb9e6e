package com.obdelio.xmledit.edit;

/**
 * A listener notified before and after an {@link UndoManager} undoes or
 * redoes an action.
 */
public interface UndoListener
{
    void performingUndoAction(UndoEvent event);

    void undoActionPerformed(UndoEvent event);
}
