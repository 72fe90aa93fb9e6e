package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.Mark;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextEditor;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Delete the character after the cursor, aka forward delete.
 *
 * <p>Command name: <tt>"deleteChar"</tt>.</p>
 *
 * <p>Note: Do not confuse this command with command <tt>"delete"</tt>,
 * which deletes nodes.</p>
 *
 * <p>If there is a text selection, it is deleted instead.</p>
 *
 * <p>Command <tt>"deleteChar"</tt> supports option
 * <tt>"backwards"</tt>, in which case it becomes backward delete.</p>
 */
public class DeleteChar extends CommandBase {
    /**
     * A reused one-element array passed to repaintHighlights.
     */
    private Mark[] dotMark = new Mark[1];

    public DeleteChar() {
        super(false, true);
    }

    /**
     * Returns true if there is a dot.
     */
    @Override
    public boolean prepare(DocumentView view, String param, int x, int y) {
        // Drops the dot kept by the previous repaintDot call.
        dotMark[0] = null;

        MarkManager mm = view.getMarkManager();
        if (mm == null) {
            return false;
        }

        TextLocation dot = mm.getDot();
        return (dot != null);
    }

    /**
     * Deletes the character next to the cursor or deletes the character range between the mark and the cursor.
     */
    @Override
    public CommandResult doExecute(DocumentView view, String param, int x, int y) {
        MarkManager mm = view.getMarkManager();
        TextLocation dot = mm.getDot();
        TextLocation mark = mm.getMark();

        // A non-empty text range is deleted instead of a character. If it cannot be deleted,
        // nothing changes and the result is still DONE.
        if (mark != null &&
            (mark.getTextNode() != dot.getTextNode() ||
             mark.getOffset() != dot.getOffset())) {
            TextEditor textEditor = view.getTextEditor();
            if (textEditor.canDelete(mark, dot)) {
                textEditor.delete(mark, dot);
            }
        } else {
            // Node selections are cleared before a single character is removed.
            mm.remove("SELECTED");
            mm.remove("SELECTED2");

            // Only the exact param "backwards" selects backward delete.
            deleteDot(dot, "backwards".equals(param), view);
        }

        return CommandResult.DONE;
    }

    /**
     * Deletes the character before or after the dot. At the boundary of
     * the text node, moves the dot to the previous or next character instead.
     */
    protected void deleteDot(TextLocation dot, boolean backwards, DocumentView view) {
        TextNode text = dot.getTextNode();
        int offset = dot.getOffset();

        if (backwards) {
            // At a node boundary nothing is deleted. The dot moves instead, possibly into another
            // text node.
            if (offset == 0) {
                CommandBase.doExecuteByName(view, "moveDotTo", "previousChar", -1, -1);
            } else if (text.isEditable()) {
                // Backward delete removes the character before the dot. For example, offset 3
                // removes the character at index 2.
                text.deleteText(offset - 1, 1);
            }
        } else {
            if (offset == text.getTextLength()) {
                CommandBase.doExecuteByName(view, "moveDotTo", "nextChar", -1, -1);
            } else if (text.isEditable()) {
                text.deleteText(offset, 1);
                // After a forward delete the dot keeps the same offset, so its highlight is
                // repainted here.
                repaintDot(dot, view);
            }
        }
    }

    protected void repaintDot(TextLocation dot, DocumentView view) {
        dotMark[0] = dot;
        view.repaintHighlights(dotMark);
    }
}
