package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.edit.TextOffsetToPosition;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Delete empty text node containing the cursor.
 *
 * <p>Command name: <tt>"deleteEmptyText"</tt>.</p>
 *
 * Deletes the empty text node containing the cursor, or its parent element
 * if the text node is its only child.
 */
public class DeleteEmptyText extends CommandBase {
    /**
     * Deletion is delegated to a Delete command, using the option chosen in prepare.
     */
    private final Delete deleteCmd;
    /**
     * Set by prepare and read by doExecute. Null means prepare rejected the case.
     */
    private String deleteParam;

    public DeleteEmptyText() {
        super(false, true);
        this.deleteCmd = new Delete();
    }

    /**
     * Checks if the text node containing the cursor is an empty text node
     * which can be deleted.
     */
    @Override
    public boolean prepare(DocumentView view, String param, int x, int y) {
        deleteParam = null;

        MarkManager mm = view.getMarkManager();
        if (mm == null) {
            return false;
        }

        TextLocation mark = mm.getMark();
        NodeMark selected = mm.getSelected();
        // Acts only when there is no text range and no node selection.
        if (mark != null || selected != null) {
            return false;
        }

        TextLocation dot = mm.getDot();
        if (dot == null) {
            return false;
        }

        TextNode text = dot.getTextNode();
        if (text.getTextLength() != 0) {
            return false;
        }

        // Other node types sharing TextNode are rejected.
        if (text.getType() != Node.Type.TEXT) {
            return false;
        }

        // A lone text node is deleted along with its parent element,
        // otherwise only the text node itself is deleted.
        if (text.getPreviousSibling() == null &&
            text.getNextSibling() == null) {
            Element parent = text.getParentElement();
            // A lone text node with no parent element leaves deleteParam null, so prepare fails.
            if (parent != null) {
                deleteParam = "[implicitElement]";
            }
        } else {
            deleteParam = "[implicitNode]";
        }

        if (deleteParam == null) {
            return false;
        }

        // The final decision is left to Delete.prepare, so its edit rules apply here too.
        return deleteCmd.prepare(view, deleteParam, x, y);
    }

    /**
     * Deletes the text node containing the cursor.
     */
    @Override
    public CommandResult doExecute(DocumentView view, String param, int x, int y) {
        MarkManager mm = view.getMarkManager();
        TextNode text = mm.getDot().getTextNode();

        // -1 means there is no neighbouring text node. The dot then stays wherever Delete left it.
        long dotPosition = -1;
        boolean backwards = isBackwards(view, param);

        if (backwards) {
            // The position is taken before the deletion. A backward position is counted from the
            // document start and a forward one from the end. This way it still points to the same
            // place once the node in between is gone.
            TextNode previousText = (TextNode) Traversal.traverseBefore(text, Traversal.textNodeFinder);
            if (previousText != null) {
                dotPosition = new TextOffsetToPosition().
                    get(previousText, previousText.getTextLength(), false);
            }
        } else {
            TextNode nextText = (TextNode) Traversal.traverseAfter(text, Traversal.textNodeFinder);
            if (nextText != null) {
                dotPosition = new TextOffsetToPosition().
                    get(nextText, 0, true);
            }
        }
        
        CommandResult result = deleteCmd.doExecute(view, deleteParam, x, y);

        // The dot is moved only if the deletion actually happened and a neighbour was found.
        if (CommandResult.isDone(result) && dotPosition >= 0) {
            TextLocation dot = mm.getDot();

            if (dot != null) {
                if (backwards) {
                    dot.setPositionFromBegin(dotPosition);
                } else {
                    dot.setPositionFromEnd(dotPosition);
                }
            }
        }

        return result;
    }

    /**
     * Returns {@code true} if {@code param.equals("backwards")}.
     */
    protected boolean isBackwards(DocumentView view, String param) {
        return "backwards".equals(param);
    }
}
