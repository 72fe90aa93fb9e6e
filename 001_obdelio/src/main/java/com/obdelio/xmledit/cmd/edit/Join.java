/*
 * Joins an element through the view's text editor and selects the text node the join returns, as
 * one undoable step. prepare picks the element from the selected node; with no selection and a
 * parameter ending in "[implicitElement]", it uses the parent element of the text node holding the
 * dot. A parameter starting with "after" moves the choice to the next sibling element. The chosen
 * element waits in joinElement until doExecute, so doExecute relies on a prepare that returned
 * true.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

public final class Join extends CommandBase
{
    private Element joinElement;

    public Join()
    {
	super(false, true);
    }
    
    public boolean prepare(DocumentView view, String parameter, int x, int y)
    {
	// Reset first so that a failed prepare never leaves an element from an earlier call for
	// doExecute.
	joinElement = null;

	MarkManager markManager = view.getMarkManager();
	// Only a single selection or a bare dot is handled; an active mark or a second selection
	// refuses the command.
	if (markManager == null ||
	    markManager.getMark() != null || 
	    markManager.getSelected2() != null)
	    return false;

	NodeMark selected = markManager.getSelected();
	if (selected == null) {
	    if (!isImplicitElement(parameter)) {
		return false;
	    }

	    TextLocation dot = markManager.getDot();
	    if (dot == null) {
		return false;
	    }

	    joinElement = dot.getTextNode().getParentElement();
	} else{
	    Node node = selected.getNode();
	    if (node.getType() != Node.Type.ELEMENT) {
		return false;
	    }
	    
	    joinElement = (Element)node;
	}

	// Example: with "after[implicitElement]" and the dot inside the text of p, the target becomes
	// p's next sibling, but only if that sibling is an element.
	if (isAfter(parameter)) {
	    Node nextSibling = joinElement.getNextSibling();
	    if (nextSibling == null || nextSibling.getType() != Node.Type.ELEMENT) {
		return false;
	    }
	    
	    joinElement = (Element)nextSibling;
	}

	return view.getTextEditor().canJoin(joinElement);	
    }

    protected final static boolean isImplicitElement(String param)
    {
	return (param != null && param.endsWith("[implicitElement]"));
    }

    protected final static boolean isAfter(String param)
    {
	return (param != null && param.startsWith("after"));
    }

    public CommandResult doExecute(DocumentView view, String parameter,
				   int x, int y)
    {
	MarkManager markManager = view.getMarkManager();
	markManager.beginMark();

	Node rejoinedText = view.getTextEditor().join(joinElement);
	view.describeUndo(Msg.msg("J.join"));

	// The node returned by join becomes the new selection, inside the beginMark/endMark bracket.
	markManager.set("SELECTED", rejoinedText);
	view.moveDotInto(rejoinedText); // ensure dot visible
	markManager.endMark();

	// Cleared so a later doExecute can never reuse this element without a new prepare.
	joinElement = null;

	return CommandResult.DONE;
    }
}
