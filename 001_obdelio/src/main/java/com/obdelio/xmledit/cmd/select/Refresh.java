/*
 * Refreshes or rebuilds the view of one node. prepare chooses the node and keeps it in the
 * refreshed field until doExecute uses and clears it, so the two calls must run in that order on
 * the same instance. A selected node is used directly, or its parent element when a SELECTED2 mark
 * also exists. Without a selected node, the parameter suffix picks the root element, or else the
 * DOT's text node or its parent element. A parameter starting with "rebuild" rebuilds and anything
 * else refreshes, with a status message naming the node.
 */
package com.obdelio.xmledit.cmd.select;

import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Refresh of current node/element/implicit element.
 * <p>Parameter must be one of "refresh[selectedNode]", 
 * "rebuild[selectedNode]", "refresh[implicitNode]", 
 * "rebuild[implicitNode]", "refresh[implicitElement]", 
 * "rebuild[implicitElement]", "refresh[implicitDocument]" or 
 * "rebuild[implicitDocument]".
 */
public final class Refresh extends CommandBase {
    private Node refreshed;

    public Refresh() {
	super(false, true);
    }

    @Override
    public boolean prepare(DocumentView view, String name, int x, int y) {
	refreshed = null;

	MarkManager markManager = view.getMarkManager();
	if (markManager == null)
	    return false;

	NodeMark selectedNodeMark = markManager.getSelected();
	if (selectedNodeMark != null) {
	    refreshed = selectedNodeMark.getNode();
	    if (markManager.getSelected2() != null)
		refreshed = refreshed.getParentElement();
	} else  {
	    // No selected node: try to take advantage of parameter.

	    if (name == null)
		return false;

	    // The implicitDocument form needs neither DOT nor MARK, so it is checked before those are
	    // read.
	    if (name.endsWith("[implicitDocument]")) {
		refreshed = view.getDocument().getRootElement();
		return true;
	    }

	    TextLocation dot = markManager.getDot();
	    if (dot == null)
		return false;

	    TextLocation mark = markManager.getMark();
	    // A MARK at a different place from the DOT means a real text selection, which the implicit
	    // forms refuse; a MARK equal to the DOT counts as no selection.
	    if (mark != null && 
		(mark.getTextNode() != dot.getTextNode() ||
		 mark.getOffset() != dot.getOffset())) 
		return false;
	
	    if (name.endsWith("[implicitNode]")) {
		refreshed = dot.getTextNode();
	    } else if (name.endsWith("[implicitElement]")) {
		refreshed = dot.getTextNode().getParentElement();
	    } else {
		return false;
	    }
	}

	return true;
    }

    @Override
    public CommandResult doExecute(DocumentView view, String params,
				   int x, int y) {
	// A null or "refresh..." parameter takes the refresh path.
	if (params != null && params.startsWith("rebuild")) {
	    view.rebuildView(refreshed);
	    view.showStatus(Msg.msg("RV.rebuilt", refreshed));
	} else {
	    view.refreshView(refreshed);
	    view.showStatus(Msg.msg("RV.refreshed", refreshed));
	}

	refreshed = null;
	return CommandResult.DONE;
    }
}
