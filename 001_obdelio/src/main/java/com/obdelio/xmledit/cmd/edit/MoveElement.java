/*
 * Swaps the selected element with its previous sibling ("up") or next sibling ("down") by
 * replacing both nodes inside their parent through the element editor. prepare stores the two
 * adjacent nodes in document order as selected1 and selected2, puts them in reverse order in the
 * reused replacement array, and asks the editor whether that replacement is allowed. doExecute
 * replaces the pair with copies, drops the mark and second selection, and selects the moved
 * element. The state lives in fields between the two calls, so doExecute needs a successful
 * prepare, and both methods clear it when they finish.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.view.DocumentView;

public final class MoveElement extends CommandBase
{
    private boolean up;    
    private Node selected1;
    private Node selected2;
    // Array of length 2 which is used and reused for calling canReplace and
    // replace.
    private Node[] replacement; 

    public MoveElement()
    {
	super(false, true);

	replacement = new Node[2];
    }

    /* MoveElement parameter
     * 
     * Where parameter ::= up|down [extra parameters]
     * 
     * A null parameter disables this command.
     */

    public boolean prepare(DocumentView view, String parameter, int x, int y)
    {
	// Reset so that a refused prepare leaves nothing for doExecute.
	replacement[0] = replacement[1] = null;
	selected2 = selected1 = null;

	if (parameter == null) {
	    return false;
	}

	// Any parameter not starting with "up" is treated as down.
	this.up = parameter.startsWith("up"); // else "down"

   	Element element =
	    view.getSelectedElement(parameter.endsWith("[implicitElement]"));
	if (element != null) {
	    Element parentElem = element.getParentElement();
	    // The element must have an editable parent, so an element without a parent element is
	    // never moved.
	    if (parentElem != null && parentElem.isEditable()) {
		if (up) {
		    // The sibling can be any node type, not only an element. Example: up on b in
		    // <p><a/><b/></p> gives selected1 a, selected2 b and replacement [b, a].
		    Node sibling = element.getPreviousSibling();
		    if (sibling == null) {
			return false;
		    }

		    this.selected1 = sibling;
		    this.selected2 = element;
		} else {
		    Node sibling = element.getNextSibling();
		    if (sibling == null) {
			return false;
		    }

		    this.selected1 = element;
		    this.selected2 = sibling;
		}

		// Swap elements
		replacement[0] = this.selected2;
		replacement[1] = this.selected1;

		ElementEditor elementEditor = view.getElementEditor();
		// The editor is set to the parent before canReplace is asked about the parent's children.
		elementEditor.editElement(parentElem);

		if (!elementEditor.canReplace(selected1, selected2,
					      replacement, 2)) {
		    // On refusal the fields are cleared, as on the other failure paths.
		    replacement[0] = replacement[1] = null;
		    selected2 = selected1 = null;
		    return false;
		}

		return true;
	    }
	}

	return false;
    }

    public CommandResult doExecute(DocumentView view, String parameter,
				   int x, int y)
    {
	MarkManager markManager = view.getMarkManager();
	markManager.beginMark();

	// Insert copies of the swapped nodes.
	replacement[0] = replacement[0].copy(); 
	replacement[1] = replacement[1].copy();

	ElementEditor elementEditor = view.getElementEditor();
	elementEditor.replace(selected1, selected2, replacement, 2);

	view.describeUndo(up ? Msg.msg("ME.moveUp") : Msg.msg("ME.moveDown"));

	// Only the moved element stays selected; the mark and second selection are removed.
	markManager.remove("MARK");
	markManager.remove("SELECTED2");

	// For up, the moved element was selected2 and sits at index 0. For down it was selected1 and
	// sits at index 1. Example: down on a gives [copy of b, copy of a], so the copy of a is
	// selected.
	Node selected = replacement[up ? 0 : 1];
	markManager.set("SELECTED", selected);

	view.moveDotInto(selected); // ensure dot visible
	markManager.endMark();

	// Cleared so that nodes from this move are not kept or reused.
	replacement[0] = replacement[1] = null;
	selected2 = selected1 = null;

	return CommandResult.DONE;
    }
}
