/*
 * Opens a dialog that lists the anchors of the view's document, without changing the document. It
 * is enabled whenever a document is loaded.
 */
package com.obdelio.xmleditapp.cmd.select;

import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;

public final class ListAnchors extends CommandBase {
    public ListAnchors() {
        // modifiesDocument == false.
        // This command displays a dialog.
        super(false, true);
    }

    public boolean prepare(DocumentView view, String name, int x, int y) {
        return (view.getDocument() != null);
    }

    public CommandResult doExecute(DocumentView view,
                                   String name, int x, int y) {
        Component dialogParent = view.getDialogParent();
        // The dialog needs a parent component, so a view without one stops the command instead of
        // showing anything.
        if (dialogParent == null) {
            return CommandResult.STOPPED;
        }

        new ListAnchorsDialog(dialogParent).listAll(view);

        return CommandResult.DONE;
    }
}

// local variables:
// mode: JDE
// end:
