package com.obdelio.xmledit.cmd.select;

import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Selects the node displayed at the point x, y of the view; for text, the element holding it.
 */
public final class SelectNodeAt extends CommandBase {
    public SelectNodeAt() {
	// Coordinates make no sense when repeated or replayed.
	super(false, false);
    }

    @Override
    public boolean prepare(DocumentView view, String params, int x, int y) {
	return (view.getDocument() != null);
    }

    @Override
    public CommandResult doExecute(DocumentView view, String params,
				   int x, int y) {
	Node node = view.viewToModel(x, y);
	// A click on text selects the element holding it: commands act on selected elements.
	if (node != null && node.getType() == Node.Type.TEXT)
	    node = node.getParentElement();
	if (node == null || !view.selectNode(node))
	    return CommandResult.FAILED;

	return CommandResult.DONE;
    }
}
