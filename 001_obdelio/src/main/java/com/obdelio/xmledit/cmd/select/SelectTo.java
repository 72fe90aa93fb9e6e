/*
 * Extends or shrinks a selection by moving DOT while MARK stays as the anchor. If there is no MARK
 * yet, one is created at the current dot, and older SELECTED marks are cleared first. The
 * parameter is looked up in the ops map inherited from MoveDotTo, and the matching movement helper
 * is applied to the dot. Afterwards a MARK equal to DOT is removed, the system selection is
 * refreshed through SelectText.updateSystemSelection, and vertical moves store their column with
 * view.setMagicX.
 */
package com.obdelio.xmledit.cmd.select;

import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Rectangle;

public class SelectTo extends MoveDotTo {
    public CommandResult doExecute(
            DocumentView view,
            String parameter,
            int x,
            int y) {
        MarkManager markManager = view.getMarkManager();
        Op op = null;

        TextLocation dot = markManager.getDot();
        markManager.beginMark();

        TextLocation mark = markManager.getMark();
        // Without a mark this is the start of a new selection: the anchor is the dot's position
        // before the move.
        if(mark == null) {
            markManager.remove("SELECTED");
            markManager.remove("SELECTED2");

            mark = markManager.add("MARK", dot.getTextNode(), dot.getOffset());
        }

        // magicX is the horizontal pixel position kept across vertical moves; -1 means not yet
        // known.
        int magicX = -1;
        int savedMagicX = -1;

        op = ops.get(parameter);
        switch(op) {
        case NEXT_CHAR:
            moveDotToNextChar(dot, view);
            break;
        case PREVIOUS_CHAR:
            moveDotToPreviousChar(dot, view);
            break;
        case NEXT_WORD:
            moveDotToNextWord(dot, view);
            break;
        case PREVIOUS_WORD:
            moveDotToPreviousWord(dot, view);
            break;

        case NEXT_TEXT_NODE:
            dot.moveToNextTextNode();
            break;
        case PREVIOUS_TEXT_NODE:
            dot.moveToPreviousTextNode();
            break;
        case NEXT_ELEMENT:
            dot.moveToNextElement();
            break;
        case PREVIOUS_ELEMENT:
            dot.moveToPreviousElement();
            break;

        case TEXT_NODE_BEGIN:
            dot.moveToTextNodeBegin();
            break;
        case TEXT_NODE_END:
            dot.moveToTextNodeEnd();
            break;
        case ELEMENT_BEGIN:
            dot.moveToElementBegin();
            break;
        case ELEMENT_END:
            dot.moveToElementEnd();
            break;
        case DOCUMENT_BEGIN:
            dot.moveToDocumentBegin();
            break;
        case DOCUMENT_END:
            dot.moveToDocumentEnd();
            break;

        case WORD_BEGIN:
            dot.moveToWordBegin();
            break;
        case WORD_END:
            dot.moveToWordEnd();
            break;

        case LINE_BEGIN:
            moveDotToLine(dot, Line.BEGIN, -1, view);
            break;
        case LINE_END:
            moveDotToLine(dot, Line.END, -1, view);
            break;
        case PREVIOUS_LINE:
        case NEXT_LINE:
            {
                // Pseudo magic position.
                magicX = view.getMagicX();

                if(magicX < 0) {
                    Rectangle r = view.modelToView(dot);
                    magicX = (r != null) ? r.x : 0;
                }

                savedMagicX = magicX;

                if(op == Op.PREVIOUS_LINE) {
                    // When there is no previous line, the selection is extended to the document
                    // start instead of staying put; NEXT_LINE likewise goes to the document end.
                    if(!moveDotToLine(dot, Line.PREVIOUS, magicX, view)) {
                        dot.moveToDocumentBegin();
                    }
                } else {
                    if(!moveDotToLine(dot, Line.NEXT, magicX, view)) {
                        dot.moveToDocumentEnd();
                    }
                }
            }
            break;
        }

        // A zero-length selection drops MARK, so the next call creates a fresh anchor at the dot.
        if(mark.getTextNode() == dot.getTextNode() &&
                mark.getOffset() == dot.getOffset()) {
            mark.remove();
        }

        SelectText.updateSystemSelection(view, mark, dot);
        markManager.endMark();

        // Only vertical moves store a column here, and they do it after endMark, so the column
        // used for this move is kept for the next PREVIOUS_LINE or NEXT_LINE.
        switch(op) {
        case PREVIOUS_LINE:
        case NEXT_LINE:
            view.setMagicX(savedMagicX);
            break;
        }

        return CommandResult.DONE;
    }
}
