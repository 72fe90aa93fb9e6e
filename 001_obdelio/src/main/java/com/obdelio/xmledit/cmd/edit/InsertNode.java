/*
 * Implements the editing command that inserts a comment, a processing instruction, a text node or
 * a new element of the same kind as the selected one, either next to a reference node or into the
 * caret position or an empty element. prepare takes the operation from the first word of the
 * argument and finds the parent element and insertion point from the mark manager's selection or
 * caret. It then asks the element editor whether the insertion is allowed and keeps the chosen
 * position in instance fields. doExecute builds the node, inserts it at that stored position,
 * selects it and clears the fields, so it depends on a successful prepare on the same instance
 * just before it.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.Field;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.Command;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.Allow;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

import java.util.ArrayList;
import java.util.HashMap;

public final class InsertNode extends CommandBase
{
    /**
     * The plain variants need a selected node; the IMPLICIT_NODE variants fall back to the caret's
     * text node; the IMPLICIT_ELEMENT variants fall back to the element containing the caret; the
     * INTO variants insert at the caret or into an empty selected element.
     */
    private enum Op {
        COMMENT_BEFORE,
        COMMENT_AFTER,
        PI_BEFORE,
        PI_AFTER,
        TEXT_BEFORE,
        TEXT_AFTER,
        SAME_ELEMENT_BEFORE,
        SAME_ELEMENT_AFTER,
        COMMENT_BEFORE_IMPLICIT_NODE,
        COMMENT_AFTER_IMPLICIT_NODE,
        PI_BEFORE_IMPLICIT_NODE,
        PI_AFTER_IMPLICIT_NODE,
        TEXT_BEFORE_IMPLICIT_NODE,
        TEXT_AFTER_IMPLICIT_NODE,
        SAME_ELEMENT_BEFORE_IMPLICIT_NODE,
        SAME_ELEMENT_AFTER_IMPLICIT_NODE,
        COMMENT_BEFORE_IMPLICIT_ELEMENT,
        COMMENT_AFTER_IMPLICIT_ELEMENT,
        PI_BEFORE_IMPLICIT_ELEMENT,
        PI_AFTER_IMPLICIT_ELEMENT,
        TEXT_BEFORE_IMPLICIT_ELEMENT,
        TEXT_AFTER_IMPLICIT_ELEMENT,
        SAME_ELEMENT_BEFORE_IMPLICIT_ELEMENT,
        SAME_ELEMENT_AFTER_IMPLICIT_ELEMENT,
        COMMENT_INTO,
        PI_INTO,
        TEXT_INTO;

        /**
         * These strings are the argument spellings accepted by the command, because the ops map is
         * keyed on them, so changing one changes what callers must pass.
         */
        @Override public String toString()
	{
	    switch (this) {
	    case COMMENT_BEFORE:
		return "commentBefore";
	    case COMMENT_AFTER:
		return "commentAfter";
	    case PI_BEFORE:
		return "piBefore";
	    case PI_AFTER:
		return "piAfter";
	    case TEXT_BEFORE:
		return "textBefore";
	    case TEXT_AFTER:
		return "textAfter";
	    case SAME_ELEMENT_BEFORE:
		return "sameElementBefore";
	    case SAME_ELEMENT_AFTER:
		return "sameElementAfter";
	    case COMMENT_BEFORE_IMPLICIT_NODE:
		return "commentBefore[implicitNode]";
	    case COMMENT_AFTER_IMPLICIT_NODE:
		return "commentAfter[implicitNode]";
	    case PI_BEFORE_IMPLICIT_NODE:
		return "piBefore[implicitNode]";
	    case PI_AFTER_IMPLICIT_NODE:
		return "piAfter[implicitNode]";
	    case TEXT_BEFORE_IMPLICIT_NODE:
		return "textBefore[implicitNode]";
	    case TEXT_AFTER_IMPLICIT_NODE:
		return "textAfter[implicitNode]";
	    case SAME_ELEMENT_BEFORE_IMPLICIT_NODE:
		return "sameElementBefore[implicitNode]";
	    case SAME_ELEMENT_AFTER_IMPLICIT_NODE:
		return "sameElementAfter[implicitNode]";
	    case COMMENT_BEFORE_IMPLICIT_ELEMENT:
		return "commentBefore[implicitElement]";
	    case COMMENT_AFTER_IMPLICIT_ELEMENT:
		return "commentAfter[implicitElement]";
	    case PI_BEFORE_IMPLICIT_ELEMENT:
		return "piBefore[implicitElement]";
	    case PI_AFTER_IMPLICIT_ELEMENT:
		return "piAfter[implicitElement]";
	    case TEXT_BEFORE_IMPLICIT_ELEMENT:
		return "textBefore[implicitElement]";
	    case TEXT_AFTER_IMPLICIT_ELEMENT:
		return "textAfter[implicitElement]";
            case SAME_ELEMENT_BEFORE_IMPLICIT_ELEMENT:
		return "sameElementBefore[implicitElement]";
	    case SAME_ELEMENT_AFTER_IMPLICIT_ELEMENT:
		return "sameElementAfter[implicitElement]";
	    case COMMENT_INTO:
		return "commentInto";
	    case PI_INTO:
		return "piInto";
	    case TEXT_INTO:
		return "textInto";
	    default:
		return "???";
	    }
	}

	/**
	 * The three placement variants of each operation share one label, which doExecute passes to
	 * describeUndo.
	 */
	public String getLabel()
	{
	    switch (this) {
	    case COMMENT_BEFORE:
	    case COMMENT_BEFORE_IMPLICIT_NODE:
	    case COMMENT_BEFORE_IMPLICIT_ELEMENT:
		return Msg.msg("IN.commentBefore");
	    case COMMENT_AFTER:
	    case COMMENT_AFTER_IMPLICIT_NODE:
	    case COMMENT_AFTER_IMPLICIT_ELEMENT:
		return Msg.msg("IN.commentAfter");
	    case PI_BEFORE:
	    case PI_BEFORE_IMPLICIT_NODE:
	    case PI_BEFORE_IMPLICIT_ELEMENT:
		return Msg.msg("IN.piBefore");
	    case PI_AFTER:
	    case PI_AFTER_IMPLICIT_NODE:
	    case PI_AFTER_IMPLICIT_ELEMENT:
		return Msg.msg("IN.piAfter");
	    case TEXT_BEFORE:
	    case TEXT_BEFORE_IMPLICIT_NODE:
	    case TEXT_BEFORE_IMPLICIT_ELEMENT:
		return Msg.msg("IN.textBefore");
	    case TEXT_AFTER:
	    case TEXT_AFTER_IMPLICIT_NODE:
	    case TEXT_AFTER_IMPLICIT_ELEMENT:
		return Msg.msg("IN.textAfter");
	    case SAME_ELEMENT_BEFORE:
	    case SAME_ELEMENT_BEFORE_IMPLICIT_NODE:
	    case SAME_ELEMENT_BEFORE_IMPLICIT_ELEMENT:
		return Msg.msg("IN.sameElementBefore");
	    case SAME_ELEMENT_AFTER:
	    case SAME_ELEMENT_AFTER_IMPLICIT_NODE:
	    case SAME_ELEMENT_AFTER_IMPLICIT_ELEMENT:
		return Msg.msg("IN.sameElementAfter");
	    case COMMENT_INTO:
		return Msg.msg("IN.commentInto");
	    case PI_INTO:
		return Msg.msg("IN.piInto");
	    case TEXT_INTO:
		return Msg.msg("IN.textInto");
	    default:
		return "???";
	    }
	}
    }

    /**
     * Maps an argument word to its Op, filled once from toString; for example
     * "piAfter[implicitNode]" maps to PI_AFTER_IMPLICIT_NODE.
     */
    private static final HashMap<String, Op> ops =
        new HashMap<String, Op>();

    static {
        for (Op op : Op.values()) {
            ops.put(op.toString(), op);
        }
    }

    /**
     * Set only by the INTO operations when nothing is selected; a non-null textNode makes
     * doExecute insert at this offset inside the text instead of before a child.
     */
    private TextNode textNode;
    private int textOffset;

    /**
     * Insertion point within the parent element; null means append after the last child.
     */
    private Node beforeChild;

    /**
     * Set only for the SAME_ELEMENT operations; a non-null insertedField tells doExecute to create
     * an element of this field and name instead of a comment, PI or text.
     */
    private Field insertedField;
    private Name insertedName;

    /**
     * Filled by canInsert with the fields that may be inserted at beforeChild; reused across
     * calls, so prepare clears it first.
     */
    private ArrayList<Field> list = new ArrayList<Field>();

    // ---------------------------------------------------------------
    // Constructor(s).
    // ---------------------------------------------------------------

    public InsertNode()
    {
        super(/*mutable*/false, /*validationNeeded*/true);
    }

    // ---------------------------------------------------------------
    // Parent class overriden methods.
    // ---------------------------------------------------------------

    @Override public boolean prepare(
        DocumentView view, String argument, int x, int y)
    {
        // Reset every field first so a refused prepare never leaves the position of an earlier
        // call for doExecute to use.
        textNode = null;
        textOffset = -1;

        beforeChild = null;

        insertedField = null;
        insertedName = null;
        list.clear();

        Op op = null;

        // Only the first word names the operation; the rest, such as a PI target in "piInto
        // mytarget", is read by doExecute.
        if (argument != null) {
            int j = argument.indexOf(' ');
            if (j >= 0) {
                argument = argument.substring(0, j);
            }

            op = ops.get(argument);
        }

        if (op == null) {
            return false;
        }

        MarkManager markManager = view.getMarkManager();
        // A mark or a second selection means a range rather than a single node or caret, which
        // this command refuses.
        if (markManager == null ||
            markManager.getMark() != null ||
            markManager.getSelected2() != null) {
            return false;
        }

	NodeMark selected = markManager.getSelected();
	TextLocation dot = markManager.getDot();

	Element element = null;
	Node node = null;

	switch (op) {
	case COMMENT_BEFORE:
	case COMMENT_AFTER:
	case PI_BEFORE:
	case PI_AFTER:
	case TEXT_BEFORE:
	case TEXT_AFTER:
	case SAME_ELEMENT_BEFORE:
	case SAME_ELEMENT_AFTER:
	    if (selected == null) {
		return false;
	    }

	    node = selected.getNode();
	    // A node with no parent element has nowhere to receive a sibling, so the command is
	    // refused.
	    element = node.getParentElement();
	    if (element == null) {
	        return false;
	    }

	    // "Before" inserts in front of the node itself; "after" inserts in front of its next
	    // sibling, and a null sibling appends at the end of the parent.
	    switch (op) {
	    case COMMENT_BEFORE:
	    case PI_BEFORE:
	    case TEXT_BEFORE:
	    case SAME_ELEMENT_BEFORE:
		beforeChild = node;
		break;

	    default:
		beforeChild = node.getNextSibling();
		break;
	    }

	    break;

	case COMMENT_BEFORE_IMPLICIT_NODE:
	case COMMENT_AFTER_IMPLICIT_NODE:
	case PI_BEFORE_IMPLICIT_NODE:
	case PI_AFTER_IMPLICIT_NODE:
	case TEXT_BEFORE_IMPLICIT_NODE:
	case TEXT_AFTER_IMPLICIT_NODE:
	case SAME_ELEMENT_BEFORE_IMPLICIT_NODE:
	case SAME_ELEMENT_AFTER_IMPLICIT_NODE:
	    if (selected == null) {
		if (dot == null) {
		    return false;
		}
		// With no selection the caret's text node is the reference node, so the new node goes
		// beside that text.
		node = dot.getTextNode();
	    } else {
		node = selected.getNode();
	    }

	    element = node.getParentElement();
	    if (element == null) {
	        return false;
	    }

	    switch (op) {
	    case COMMENT_BEFORE_IMPLICIT_NODE:
	    case PI_BEFORE_IMPLICIT_NODE:
	    case TEXT_BEFORE_IMPLICIT_NODE:
	    case SAME_ELEMENT_BEFORE_IMPLICIT_NODE:
		beforeChild = node;
		break;

	    default:
		beforeChild = node.getNextSibling();
		break;
	    }

	    break;

	case COMMENT_BEFORE_IMPLICIT_ELEMENT:
	case COMMENT_AFTER_IMPLICIT_ELEMENT:
	case PI_BEFORE_IMPLICIT_ELEMENT:
	case PI_AFTER_IMPLICIT_ELEMENT:
	case TEXT_BEFORE_IMPLICIT_ELEMENT:
	case TEXT_AFTER_IMPLICIT_ELEMENT:
        case SAME_ELEMENT_BEFORE_IMPLICIT_ELEMENT:
	case SAME_ELEMENT_AFTER_IMPLICIT_ELEMENT:
	    if (selected == null) {
		if (dot == null) {
		    return false;
		}
		// With no selection the element enclosing the caret is the reference, so the new node goes
		// beside that element inside its own parent.
		node = dot.getTextNode().getParentElement();
	    } else {
		node = selected.getNode();
	    }

	    element = node.getParentElement();
	    if (element == null) {
	        return false;
	    }

	    switch (op) {
	    case COMMENT_BEFORE_IMPLICIT_ELEMENT:
	    case PI_BEFORE_IMPLICIT_ELEMENT:
	    case TEXT_BEFORE_IMPLICIT_ELEMENT:
	    case SAME_ELEMENT_BEFORE_IMPLICIT_ELEMENT:
		beforeChild = node;
		break;

	    default:
		// "After this node" is expressed as "before its next
		// sibling" (null meaning at the end of the parent).

		beforeChild = node.getNextSibling();
		break;
	    }

	    break;

	case COMMENT_INTO:
	case PI_INTO:
	case TEXT_INTO:
	    if (selected == null) {
		if (dot == null) {
		    return false;
		}

		// With the caret, the node is inserted at this offset inside the text; the text's parent
		// is the element checked by the editor.
		textNode = dot.getTextNode();
		textOffset = dot.getOffset();

		element = textNode.getParentElement();
	    } else {
		// With a selection it must be a childless element; beforeChild stays null, so the new node
		// becomes its only child.
		if (selected.getNode().getType() != Node.Type.ELEMENT) {
		    return false;
		}

		element = (Element) selected.getNode();

		if (! element.hasNoChildren()) {
		    return false;
		}
	    }

	    break;
	}

        ElementEditor elementEditor = view.getElementEditor();

	// editElement must come before the canInsert calls and getEditedElementStructureInfo, which
	// all work on the element being edited.
	elementEditor.editElement(element);

	switch (op) {
	case COMMENT_BEFORE:
	case COMMENT_AFTER:
	case PI_BEFORE:
	case PI_AFTER:
	case COMMENT_BEFORE_IMPLICIT_NODE:
	case COMMENT_AFTER_IMPLICIT_NODE:
	case PI_BEFORE_IMPLICIT_NODE:
	case PI_AFTER_IMPLICIT_NODE:
	case COMMENT_BEFORE_IMPLICIT_ELEMENT:
	case COMMENT_AFTER_IMPLICIT_ELEMENT:
	case PI_BEFORE_IMPLICIT_ELEMENT:
	case PI_AFTER_IMPLICIT_ELEMENT:
	    // Comments and processing instructions are both checked with COMMENT_SAMPLE.
	    if (! elementEditor.canInsert(beforeChild, COMMENT_SAMPLE)) {
		return false;
	    }
	    break;
	case TEXT_BEFORE:
	case TEXT_AFTER:
	case TEXT_BEFORE_IMPLICIT_NODE:
    	case TEXT_AFTER_IMPLICIT_NODE:
	case TEXT_BEFORE_IMPLICIT_ELEMENT:
	case TEXT_AFTER_IMPLICIT_ELEMENT:
	    // Text needs both the editor's approval and canInsertText, which refuses a spot next to an
	    // existing plain text node.
	    if (! elementEditor.canInsert(beforeChild, TEXT_SAMPLE) ||
	    	! canInsertText(element, beforeChild)) {
		return false;
	    }
	    break;
	case SAME_ELEMENT_BEFORE:
	case SAME_ELEMENT_AFTER:
	case SAME_ELEMENT_BEFORE_IMPLICIT_NODE:
    	case SAME_ELEMENT_AFTER_IMPLICIT_NODE:
	case SAME_ELEMENT_BEFORE_IMPLICIT_ELEMENT:
	case SAME_ELEMENT_AFTER_IMPLICIT_ELEMENT:
	    // The IMPLICIT_NODE variants can reach here with a text node as reference, which has no
	    // element kind to copy.
	    if (node.getType() != Node.Type.ELEMENT) {
		return false;
	    }

	    // Besides the Allow result, this call fills list with the fields that may be inserted at
	    // beforeChild.
	    if (elementEditor.canInsert(beforeChild, list) == Allow.NO) {
		return false;
	    }

	    // The selected element's own field is the structure item at its child index; the new
	    // element is allowed only if that same field may be inserted at beforeChild.
	    insertedField = (Field)elementEditor.
	        getEditedElementStructureInfo().structure.
	        childNodeItems[element.indexOfChild(node)];

	    if (! list.contains(insertedField)) {
		insertedField = null;
		return false;
	    }

	    // The new element takes the selected element's name.
	    insertedName = ((Element) node).getName();
	    break;
        case COMMENT_INTO:
        case PI_INTO:
	    // textNode set means the caret case; otherwise an empty selected element, with beforeChild
	    // null.
	    if (textNode != null) {
	    	if (! elementEditor.canInsert(
		    textNode, textOffset, COMMENT_SAMPLE)) {
		    return false;
		}
            }
	    else {
		if (! elementEditor.canInsert(
		    beforeChild, COMMENT_SAMPLE)) {
		    return false;
		}
            }
	    break;
        case TEXT_INTO:
	    if (textNode != null) {
	    	if (! elementEditor.canInsert(
		        textNode, textOffset, TEXT_SAMPLE) ||
	    	    ! canInsertText(element, textNode, textOffset)) {
		    return false;
		}
            }
	    else {
		if (! elementEditor.canInsert(beforeChild, TEXT_SAMPLE) ||
		    ! canInsertText(element, beforeChild)) {
		    return false;
		}
            }

	    break;
	default:
	    return false;
	}

	return true;
    }

    /**
     * Turns a caret offset into a child boundary: offset 0 means before the text node, offset
     * equal to its length means before its next sibling; for a length of 5, offset 5 checks after
     * the node.
     */
    private static final boolean canInsertText(
        Element element, TextNode textNode, int textOffset)
    {
        Node beforeChild = null;

	if (textOffset == 0) {
	    beforeChild = textNode;
	} else if (textOffset == textNode.getTextLength()) {
	    beforeChild = textNode.getNextSibling();
	} else {
	    // Offset inside the text node: only allowed if it is not
	    // a plain text node.

	    return textNode.getType() != Node.Type.TEXT;
	}

	return canInsertText(element, beforeChild);
    }

    /**
     * Refuses when the new text would sit next to a TEXT node with no inclusion: the last child
     * when appending, otherwise beforeChild itself or the node just before it.
     */
    private static final boolean canInsertText(
        Element element, Node beforeChild)
    {
	if (beforeChild == null) {
	    Node lastChild = element.getLastChild();
	    if (lastChild != null &&
	    	lastChild.getType() == Node.Type.TEXT &&
		lastChild.getInclusion() == null) {

		return false;
	    }
	} else {
	    if (beforeChild.getType() == Node.Type.TEXT &&
	        beforeChild.getInclusion() == null) {

		return false;
	    }

	    Node previousSibling = beforeChild.getPreviousSibling();
	    if (previousSibling != null &&
		previousSibling.getType() == Node.Type.TEXT &&
		previousSibling.getInclusion() == null) {

		return false;
	    }
	}

	return true;
    }

    /**
     * Re-parses the argument but takes the insertion position from the fields stored by prepare.
     */
    @Override public CommandResult doExecute(
        DocumentView view, String argument, int x, int y)
    {
	Node node = null;

        String name = null;
	// Text after the first space, trimmed, becomes the PI target only if it is a valid XML name;
	// for "piBefore  tgt " the name is "tgt", and an invalid name is dropped.
	int j = argument.indexOf(' ');
	if (j >= 0) {
	    name = argument.substring(j).trim();
	    if (! XMLText.isName(name)) {
		name = null;
	    }

	    argument = argument.substring(0, j);
	}

        Op op = ops.get(argument);

	switch (op) {
	case COMMENT_BEFORE:
	case COMMENT_AFTER:
	case COMMENT_BEFORE_IMPLICIT_NODE:
	case COMMENT_AFTER_IMPLICIT_NODE:
	case COMMENT_BEFORE_IMPLICIT_ELEMENT:
	case COMMENT_AFTER_IMPLICIT_ELEMENT:
	case COMMENT_INTO:
	    // node stays null for the SAME_ELEMENT operations, which selects the element-insertion
	    // branch below.
	    node = new Comment();
	    break;
	case PI_BEFORE:
	case PI_AFTER:
	case PI_BEFORE_IMPLICIT_NODE:
	case PI_AFTER_IMPLICIT_NODE:
	case PI_BEFORE_IMPLICIT_ELEMENT:
	case PI_AFTER_IMPLICIT_ELEMENT:
	case PI_INTO:
	    if (name == null) {
	        // Fall back on the last target specified using
		// editPITarget, else on a default target.

		name = getLastSpecifiedTarget(view);
		if (name == null) {
		    name = "target";
		}
	    }

	    node = new ProcessingInstruction(name);
	    break;
	case TEXT_BEFORE:
	case TEXT_AFTER:
	case TEXT_BEFORE_IMPLICIT_NODE:
	case TEXT_AFTER_IMPLICIT_NODE:
	case TEXT_BEFORE_IMPLICIT_ELEMENT:
	case TEXT_AFTER_IMPLICIT_ELEMENT:
	case TEXT_INTO: 
	    node = new Text();
	    break;
	default:
	    break;
	}

        // Do it.

        MarkManager markManager = view.getMarkManager();

        // The insertion, selection and caret move all happen inside one beginMark/endMark pair.
        markManager.beginMark();

        ElementEditor elementEditor = view.getElementEditor();

        if (textNode != null) {
	    elementEditor.insert(textNode, textOffset, node);
            // Each field is cleared after use so a later doExecute cannot reuse a stale position.
            textNode = null;
            textOffset = -1;
	} else {
	    if (node != null) {
		elementEditor.insert(beforeChild, node);
	    } else {
		// sameElementBefore or sameElementAfter.

		node = elementEditor.insert(
		    beforeChild, insertedField, insertedName);

		insertedField = null;
		insertedName = null;
	    }

	    beforeChild = null;
	}

	view.describeUndo(op.getLabel());

	// The new node becomes the selection and the caret moves into it.
	markManager.set("SELECTED", node);

	view.moveDotInto(node);

	markManager.endMark();

	return CommandResult.DONE;
    }

    // ---------------------------------------------------------------
    // Private methods.
    // ---------------------------------------------------------------

    private static final Comment COMMENT_SAMPLE =
    	/* sample node passed to canInsert() */
	new Comment("#text");

    private static final Text TEXT_SAMPLE =
    	/* sample node passed to canInsert() */
	new Text("#text");

    /**
     * Returns the target remembered by the registered editPITarget command, or null if that
     * command is missing or of another class.
     */
    private static String getLastSpecifiedTarget(DocumentView view)
    {
	Command command =
	    view.getCommandRegistry().getCommand("editPITarget");

	if (command != null && command instanceof EditPITarget) {
	    return ((EditPITarget) command).getLastSpecifiedTarget();
	}
	else {
	    return null;
	}
    }
}
