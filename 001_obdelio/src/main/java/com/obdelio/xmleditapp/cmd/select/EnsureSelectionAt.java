/*
 * Makes sure the current selection covers a point in the view, and selects the node at that point
 * if it does not. It never changes the document. The command can run only when the view has a
 * document.
 */
package com.obdelio.xmleditapp.cmd.select;

import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;

public class EnsureSelectionAt extends CommandBase {
    /**
     * Constructor.
     */
    public EnsureSelectionAt() {
        // modifiesDocument == false.
        super(false, false);
    }

    public boolean prepare(DocumentView view, String name, int x, int y) {
        return (view.getDocument() != null);
    }

    public CommandResult doExecute(DocumentView view,
                                   String name, int x, int y) {
        // Without a dialog parent, the command stops before it touches the selection.
        if (view.getDialogParent() == null) {
            return CommandResult.STOPPED;
        }

        // A point already inside the selection keeps the existing selection.
        if (!view.selectionContains(x, y)) {
            Node node = view.viewToModel(x, y);

            // In "selectElement" mode, a non-element hit is replaced by its parent element. A null
            // parent makes the command fail.
            if (node != null && 
                "selectElement".equals(name) &&
                node.getType() != Node.Type.ELEMENT) {

                node = node.getParentElement();
            }

            if (node == null) {
                return CommandResult.FAILED;
            } else {
                view.selectNode(node);
            }
        }

        return CommandResult.DONE;
    }
}

// local variables:
// mode: JDE
// end:
