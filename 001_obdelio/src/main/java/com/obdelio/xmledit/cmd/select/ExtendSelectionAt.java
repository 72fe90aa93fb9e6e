/*
 * Extends a selection to the point (x, y) clicked in the view. With a selected node, the node
 * under the point is turned into a sibling of the selected node, or into an ancestor that encloses
 * it. Then either a node range or that ancestor is selected. With only a DOT the click goes to the
 * selectAt command, and with neither mark it goes to selectNodeAt.
 */
package com.obdelio.xmledit.cmd.select;

import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Extend current selection to a given node.
 */
public final class ExtendSelectionAt extends CommandBase {
    /**
     * Default constructor.
     */
    public ExtendSelectionAt() {
	super(false, false);
    }

    @Override
    public boolean prepare(DocumentView view, String name, int x, int y) {
	return (view.getDocument() != null);
    }

    @Override
    public CommandResult doExecute(DocumentView view, String params,
				   int x, int y) {
	if (view.getDialogParent() == null)
	    return CommandResult.STOPPED;

	MarkManager markManager = view.getMarkManager();

	NodeMark selectedNodeMark = markManager.getSelected();
	if (selectedNodeMark != null) {
	    Node entity = view.viewToModel(x, y);
	    if (entity != null) {
		extendNodeSelection(view, selectedNodeMark.getNode(), entity);
	    }
	} else if (markManager.getDot() != null) {
	    // params is null here, so selectAt runs its one-shot branch and extends the text selection
	    // from the DOT to the point.
	    CommandBase.doExecuteByName(view, "selectAt", 
					null, x, y);
	} else {
	    CommandBase.doExecuteByName(view, "selectNodeAt", 
					null, x, y);
	}

	return CommandResult.DONE;
    }

    // Private

    private Traversal.NodeMatcher nodeMatcher = 
    new Traversal.NodeMatcher();

    /**
     * Returns whether the selection changed. When the clicked node has another parent, one of
     * three things happens. If it encloses the selected node, it becomes the whole selection.
     * Otherwise the selected node and its following siblings are scanned for one that contains the
     * clicked node; at the last sibling, traverseAfter with nodeMatcher decides whether to take
     * it. Failing that, the preceding siblings are scanned for a container, with the first sibling
     * as the fallback. With no preceding sibling nothing is found.
     */
    private boolean
    extendNodeSelection(DocumentView view, Node selectedNode, Node entity) {
	if (entity.getParent() != selectedNode.getParent()) {
	    if (entity.isAncestorOf(selectedNode)) {
		view.selectNode(entity);
		return true;
	    } else {
		Node ancestor = null;

		Node n = selectedNode;
		while (n != null) {
		    if (n.isAncestorOf(entity)) {
			ancestor = n;
			break;
		    } else {
			Node nextSibling = n.getNextSibling();
			if (nextSibling == null) {
			    // nodeMatcher is a field shared by calls, so searchedNode is set only for this one
			    // traversal and cleared right after.
			    nodeMatcher.searchedNode = entity;
			    Node found = Traversal.traverseAfter(n, nodeMatcher);
			    nodeMatcher.searchedNode = null;

			    if (found != null) {
				ancestor = n;
				break;
			    }
			}
		    }
		    
		    n = n.getNextSibling();
		}

		if (ancestor == null) {
		    n = selectedNode.getPreviousSibling();
		    while (n != null) {
			if (n.isAncestorOf(entity)) {
			    ancestor = n;
			    break;
			} else {
			    Node previousSibling = n.getPreviousSibling();
			    if (previousSibling == null) {
				// First sibling encountered.
				ancestor = n;
				break;
			    }
			}
		    
			n = n.getPreviousSibling();
		    }
		}

		entity = ancestor;
	    }
	}

	// A range needs two distinct nodes with the same parent. Clicking the selected node itself, or
	// finding no sibling, leaves the selection unchanged and returns false.
	if (entity != selectedNode && entity != null &&
	    entity.getParent() == selectedNode.getParent()) {
	    view.selectNodeRange(selectedNode, entity);
	    return true;
	} else {
	    return false;
	}
    }
}
