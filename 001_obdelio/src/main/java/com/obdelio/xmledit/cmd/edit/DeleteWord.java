package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextEditor;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Delete the previous or the next word.
 *
 * <p>Command name: <tt>"deleteWord"</tt>.</p>
 *
 * <p>Supports option "backwards". If specified, deletes the word
 * preceeding the cursor. Otherwise deletes the word following the
 * cursor. If there is a text selection, it is deleted instead.</p>
 */
public class DeleteWord extends CommandBase {
    /**
     * Set by prepare and read by doExecute.
     */
    private boolean deleteSelection;

    public DeleteWord() {
        super(false, true);
    }

    /**
     * Checks if the current character selection can be deleted or, if there
     * is none, if the text node containing the dot is editable.
     */
    @Override
    public boolean prepare(DocumentView view, String param, int x, int y) {
        deleteSelection = false;

        MarkManager mm = view.getMarkManager();
        if (mm == null) {
            return false;
        }

        TextLocation dot = mm.getDot();
        if (dot == null) {
            return false;
        }

        TextLocation mark = mm.getMark();
        // A mark equal to the dot is an empty range and does not count as a selection.
        deleteSelection = (mark != null &&
                           (mark.getTextNode() != dot.getTextNode() ||
                            mark.getOffset() != dot.getOffset()));

        if (deleteSelection) {
            return view.getTextEditor().canDelete(mark, dot);
        } else {
            // Without a selection, the text node holding the dot must be editable.
            return dot.getTextNode().isEditable();
        }
    }

    /**
     * Deletes the character selection or temporarily creates a character
     * selection (for the duration of the word deletion) using mark
     * <tt>"MARK"</tt> then deletes the selection.
     */
    @Override
    public CommandResult doExecute(DocumentView view, String param, int x, int y) {
        MarkManager mm = view.getMarkManager();

        TextLocation dot = mm.getDot();
        TextLocation mark = mm.getMark();
        TextEditor textEditor = view.getTextEditor();

        if (deleteSelection) {
            textEditor.delete(mark, dot);
            return CommandResult.DONE;
        }

        // The temporary MARK and the selection changes are bracketed by beginMark and endMark.
        mm.beginMark();

        mm.remove("SELECTED");
        mm.remove("SELECTED2");

        // MARK is anchored at the old dot position. extendSelection then moves the dot, and the
        // text between the two is deleted.
        mark = mm.set("MARK", dot.getTextNode(), dot.getOffset());

        extendSelection(dot, "backwards".equals(param));
        // Nothing is deleted when the dot could not move, for example at the end of the text.
        if (mark.getTextNode() != dot.getTextNode() ||
            mark.getOffset() != dot.getOffset()) {
            if (textEditor.canDelete(mark, dot)) {
                textEditor.delete(mark, dot);
            }
        }

        // The temporary MARK is removed so that no selection remains.
        mm.remove("MARK");
        mm.endMark();

        return CommandResult.DONE;
    }

    /**
     * Moves the specified text location to the beginning or to the end of the
     * word depending on the state of the option. In addition, spaces preceeding
     * or following the word are included.
     */
    protected void extendSelection(TextLocation loc, boolean backwards) {
        if (backwards) {
            // Backwards after spaces: the spaces are skipped, then the word. For example, "foo  |"
            // loses "foo  ".
            if (isAfterSpace(loc)) {
                while (loc.moveToPreviousChar() && isAfterSpace(loc));
                moveToWordBegin(loc);
            } else if (!isAtSpace(loc)) {
                moveToWordBegin(loc);
            } else {
                // Backwards at a space: the dot goes to the word start, then takes the spaces
                // before it as well.
                if (moveToWordBegin(loc)) {
                    while (isAfterSpace(loc) && loc.moveToPreviousChar());
                }
            }
        } else {
            // Forward at a space: the spaces are skipped, then the word. For example, "| foo"
            // loses " foo".
            if (isAtSpace(loc)) {
                while (loc.moveToNextChar() && isAtSpace(loc));
                loc.moveToWordEnd();
            } else if (isAfterSpace(loc)) {
                // Forward at a word that follows a space: the dot goes to the word end, then takes
                // the trailing spaces.
                if (loc.moveToWordEnd()) {
                    while (isAtSpace(loc) && loc.moveToNextChar());
                }
            } else {
                loc.moveToWordEnd();
            }
        }
    }

    /**
     * Checks if the character immediately preceeding the specified text
     * location is a space. Leaves the text location unchanged.
     */
    private static final boolean isAfterSpace(TextLocation loc) {
        boolean result = false;
        TextNode text = loc.getTextNode();
        int offset = loc.getOffset();

        if (loc.moveToPreviousChar()) {
            result = isAtSpace(loc);
            // Restores the original location, so the check has no side effect.
            loc.moveTo(text, offset);
        }

        return result;
    }

    private static final boolean isAtSpace(TextLocation loc) {
        TextNode text = loc.getTextNode();
        int offset = loc.getOffset();

        // The end of a text node counts as a space, so node ends act as word breaks.
        if (offset == text.getTextLength()) {
            return true;
        } else {
            return (text.getTextChar(offset) == ' ');
        }
    }

    /**
     * If moveToWordBegin does not move, one character back is tried before retrying. At offset 0
     * this gives up and returns false.
     */
    private static final boolean moveToWordBegin(TextLocation loc) {
        if (loc.moveToWordBegin()) {
            return true;
        } else {
            int offset = loc.getOffset();
            if (offset != 0 && loc.moveTo(loc.getTextNode(), offset -1)) {
                loc.moveToWordBegin();
                return true;
            } else {
                return false;
            }
        }
    }
}
