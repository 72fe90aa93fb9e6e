/*
 * Implements the command that inserts a text node before or after the element around the caret by
 * delegating to the registered insertNode command. When no text may be inserted there, it moves
 * the caret into an existing text node beside that element instead. prepare makes the choice and
 * records it in insert, and doExecute follows that record.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.Command;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

public final class InsertTextOrMoveDot extends CommandBase
{
    /**
     * The insertNode command, looked up from the registry once on the first prepare and kept.
     */
    private CommandBase insertNodeCmd;
    /**
     * Result of the delegated prepare; true makes doExecute insert, false makes it move the caret.
     */
    private boolean insert;

    // ---------------------------------------------------------------
    // Constructor(s).
    // ---------------------------------------------------------------

    public InsertTextOrMoveDot()
    {
        super(/*mutable*/false, /*validationNeeded*/true);
    }

    // ---------------------------------------------------------------
    // Parent class overriden methods.
    // ---------------------------------------------------------------

    @Override public boolean prepare(
        DocumentView view, String s, int x, int y)
    {
        if (insertNodeCmd == null) {
	    Command command = view.getCommandRegistry().
		getCommand("insertNode");
	    if (command == null || ! (command instanceof CommandBase)) {
		return false;
	    }

	    insertNodeCmd = (CommandBase) command;
        }

	boolean after;
	String op;

	// A null argument means "after"; anything other than "after" or "before" is refused.
	if (s == null || "after".equals(s)) {
	    after = true;
	    op = "textAfter[implicitElement]";
	} else if ("before".equals(s)) {
	    after = false;
	    op = "textBefore[implicitElement]";
	} else {
	    return false;
	}

	// The delegated prepare also stores the insertion position inside insertNode, which its
	// doExecute below relies on.
	insert = insertNodeCmd.prepare(view, op, x, y);
	if (insert) {
	    return true;
	}

        // Text cannot be inserted: move the dot into the adjacent
        // text node, if any.

        MarkManager markManager = view.getMarkManager();
	if (markManager == null ||
	    markManager.getDot() == null) {
	    return false;
	}

	// The fallback needs a caret and a TEXT sibling of the selected element on the requested side.
	Element element = view.getSelectedElement(true);
	if (element == null) {
	    return false;
	}

	Node node;

	if (after) {
	    node = element.getNextSibling();
	} else {
	    node = element.getPreviousSibling();
	}

	return (node != null && node.getType() == Node.Type.TEXT);
    }

    @Override public CommandResult doExecute(
        DocumentView view, String s, int x, int y)
    {
	String op;
	boolean after;

	// Anything but null or "after" is taken as "before" here, since prepare already refused other
	// arguments.
	if (s == null || "after".equals(s)) {
	    after = true;
	    op = "textAfter[implicitElement]";
	} else {
	    after = false;
	    op = "textBefore[implicitElement]";
	}

	if (insert) {
	    insertNodeCmd.doExecute(view, op, x, y);
	} else {
	    MarkManager markManager = view.getMarkManager();
	    TextLocation dot = markManager.getDot();

	    Element element = view.getSelectedElement(true);

	    markManager.beginMark();

	    // Mark and selections are removed so that only the caret remains.
	    markManager.remove("MARK");
	    markManager.remove("SELECTED");
	    markManager.remove("SELECTED2");

	    // "After" places the caret at offset 0 of the next text; "before" places it at the end of
	    // the previous text, so a text of length 12 gets offset 12.
	    if (after) {
		dot.moveTo((Text) element.getNextSibling(), 0);
	    } else {
		Text text = (Text) element.getPreviousSibling();
		dot.moveTo(text, text.getTextLength());
	    }

	    markManager.endMark();
	}

	return CommandResult.DONE;
    }
}
