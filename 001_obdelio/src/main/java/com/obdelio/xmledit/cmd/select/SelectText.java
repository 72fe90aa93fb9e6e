/*
 * Selects a region around the dot and copies it to the system selection. prepare only accepts a
 * view that has a mark manager and a dot, and doExecute relies on that. doExecute clears any
 * earlier selection marks, anchors MARK at the dot, then moves MARK and DOT apart according to the
 * parameter. The static updateSystemSelection copies the text between two locations; SelectTo
 * calls it as well.
 */
package com.obdelio.xmledit.cmd.select;

import com.obdelio.guiutil.ClipboardHelper;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

public final class SelectText extends CommandBase {
    public SelectText() {
        super(false, false);
    }

    /**
     * Returns false when there is no mark manager or no dot, so doExecute can dereference both
     * without further checks.
     */
    public boolean prepare(
            DocumentView view,
            String parameter,
            int x,
            int y) {
        MarkManager markManager = view.getMarkManager();
        if (markManager == null) {
            return false;
        }
        TextLocation dot = markManager.getDot();
        if (dot == null) {
            return false;
        }
        return true;
    }

    public CommandResult doExecute(
            DocumentView view,
            String parameter,
            int x,
            int y) {
        MarkManager markManager = view.getMarkManager();

        TextLocation dot = markManager.getDot();

        // All mark changes below happen between beginMark and endMark; the "line" branch runs
        // other commands inside this bracket.
        markManager.beginMark();

        // Dropping SELECTED and SELECTED2 first keeps an older selection from staying visible
        // beside the new MARK/DOT pair.
        markManager.remove("SELECTED");
        markManager.remove("SELECTED2");

        // MARK starts at the same position as DOT.

        TextLocation mark = markManager.set("MARK",
            dot.getTextNode(), dot.getOffset());

        // Writing the literal first makes a null parameter fall through to the default branch,
        // which selects the current text node.
        if("word".equals(parameter)) {
            mark.moveToWordBegin();
            dot.moveToWordEnd();
        } else if("all".equals(parameter)) {
            mark.moveToDocumentBegin();
            dot.moveToDocumentEnd();
        } else if("line".equals(parameter)) {
            // Delegates to named commands: selectTo lineEnd runs only if moving the dot to the
            // line start reported DONE.
            CommandResult result = CommandBase.doExecuteByName(
                view, "moveDotTo", "lineBegin", -1, -1);
            if(CommandResult.isDone(result)) {
                CommandBase.doExecuteByName(view, "selectTo", "lineEnd", -1, -1);
            }
        } else {
            mark.moveToTextNodeBegin();
            dot.moveToTextNodeEnd();
        }

        // Update the system selection.
        updateSystemSelection(view, mark, dot);

        markManager.endMark();
        return CommandResult.DONE;
    }

    // Package-private so that SelectTo can use it.
    static void updateSystemSelection(
            DocumentView view, TextLocation mark, TextLocation dot)
    {
        String text;
        // A missing or removed end gives an empty string, so the system selection is cleared
        // rather than left holding stale text.
        if(mark == null || dot == null || mark.isRemoved() || dot.isRemoved()) {
            text = "";
        } else {
            TextNode startTextNode = mark.getTextNode();
            int  startOffset = mark.getOffset();
            TextNode endTextNode = dot.getTextNode();
            int endOffset = dot.getOffset();

            // Both ends at the same place: empty selection.
            if(startTextNode == endTextNode && startOffset == endOffset) {
                text = "";
            } else {
                text = view.getTextEditor().copyChars(
                    startTextNode, startOffset, endTextNode, endOffset);
            }
        }

        // If copyChars returns null, the system selection is left unchanged.
        if(text != null) {
            ClipboardHelper.setSelection(
                view.getCommandEnv().getSystemSelection(), text);
        }
    }
}
