/*
 * Inserts one character, and when it is a closing bracket, shows the matching opening bracket. The
 * search goes backward from the dot: first through the current text node, then through the
 * preceding text, comment and processing-instruction nodes via Traversal, with this object as the
 * handler. If the match is on screen, it is highlighted by two temporary marks that a 500 ms timer
 * removes; otherwise the status line shows the text leading up to it. The fields insertedChar,
 * matchingChar and charCount hold the state of one search, shared by doExecute and the handler
 * callbacks.
 */
package com.obdelio.xmledit.cmd.select;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xmledit.cmd.edit.InsertString;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.edit.TextOffset;
import com.obdelio.xmledit.view.BasicHighlightFactory;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

public final class ShowMatchingChar extends InsertString
    implements Traversal.Handler
{
    /**
     * Incremented for each highlight, so marks from flashes that overlap in time get distinct
     * names and one timer does not remove another's marks.
     */
    private int highlightId = 0;
    private char matchingChar;
    private char insertedChar;
    /**
     * Number of closing characters seen minus opening characters seen during the current backward
     * scan; the match is the opening character that brings it back to 0.
     */
    private int charCount;

    public ShowMatchingChar() {
        super(InsertString.OverwriteMode.AUTO);
    }

    public CommandResult doExecute(
            DocumentView view,
            String parameter,
            int x,
            int y)
    {
        // Without a dialog parent nothing is inserted and the command reports STOPPED.
        if(view.getDialogParent() == null) {
            return CommandResult.STOPPED;
        }

        // Only the first character of the parameter is inserted and examined.
        parameter = parameter.substring(0, 1);
        view.insertString(parameter, view.getOverwriteMode());

        insertedChar = parameter.charAt(0);
        switch(insertedChar) {
        case ')':
            matchingChar = '(';
            break;
        case ']':
            matchingChar = '[';
            break;
        case '}':
            matchingChar = '{';
            break;
        default:
            // A zero matchingChar marks a character that is not a closing bracket; it is still
            // inserted, then the command beeps.
            matchingChar = 0;
            break;
        }

        if(matchingChar == 0) {
            view.getToolkit().beep();
            return CommandResult.DONE;
        }

        MarkManager markManager = view.getMarkManager();
        TextLocation dot = markManager.getDot();
        charCount = 0;

        TextOffset matchingCharPos = null;
        // The scan starts at the character just before the dot. For example, with text "(a)" and
        // the dot at offset 3, i=2 sees ')' (count 1), i=1 sees 'a', and i=0 sees '(' (count 0),
        // so the match is at offset 0.
        if(dot.getOffset() > 0) {
            matchingCharPos = processTextNode(
                dot.getTextNode(), dot.getOffset() - 1);
        }

        // If the current node has no match, the preceding nodes are scanned from their ends with
        // charCount carried over; the TextOffset returned by a handler callback becomes the
        // result.
        if(matchingCharPos == null) {
            matchingCharPos = (TextOffset)
                Traversal.traverseBefore(dot.getTextNode(), this);
        }

        if(matchingCharPos == null) {
            view.getToolkit().beep();
            return CommandResult.DONE;
        }

        Rectangle r = view.modelToView(
            matchingCharPos.text, matchingCharPos.offset);
        Rectangle visibleRectangle = view.getVisibleRectangle();
        // The match counts as invisible when it cannot be mapped, has no height, the viewport is
        // empty, or the two rectangles do not intersect.
        if(r == null ||
                r.height <= 0 || visibleRectangle.height <= 0 ||
                !r.intersects(visibleRectangle)) {
            // Not visible: show the text preceding the matching char, back to
            // the line start or at most 80 chars.
            char[] chars = matchingCharPos.text.getTextChars();

            // len counts the characters kept, starting with the bracket itself. off walks back
            // until it hits a line break or len reaches 80. For example, a bracket at offset 5
            // with no line break before it ends with off = -1, and the message is chars 0 to 5.
            int len = 1;
            int off = matchingCharPos.offset - 1;
            while(off >= 0) {
                boolean done = false;

                switch(chars[off]) {
                case '\n':
                case '\r':
                    done = true;
                    break;
                default:
                    len += 1;
                    if(len == 80) {
                        done = true;
                    }
                    break;
                }

                if(done) {
                    break;
                }

                off -= 1;
            }

            // The slice runs from off+1 through the bracket, inclusive. Runs of whitespace are
            // collapsed so the status line stays on one line.
            String msg = XMLText.collapseWhiteSpace(
                new String(chars, off + 1, matchingCharPos.offset - off));
            // The "..." prefix appears only when the 80-character limit cut the text, not when a
            // line break or the node start ended it.
            if(off >= 0 && len == 80) {
                msg = "..." + msg;
            }

            view.showStatus(Msg.msg("SMC.matches", msg));

            return CommandResult.DONE;
        }



        final String startId = "highlight.matchingChar" + highlightId;
        final String endId = "highlight2.matchingChar" + highlightId;
        ++highlightId;

        markManager.beginMark();

        // The two marks span exactly the bracket (offset to offset+1) and carry the text-selection
        // class, so the bracket is drawn like selected text.
        TextLocation mark2 = markManager.add(
            endId, matchingCharPos.text, matchingCharPos.offset + 1);
        if(mark2 != null) {
            mark2.putProperty("class",
                BasicHighlightFactory.Settings.TEXT_SELECTION_CLASS);
        }

        TextLocation mark = markManager.add(
            startId, matchingCharPos.text, matchingCharPos.offset);
        if(mark != null) {
            mark.putProperty("class",
                BasicHighlightFactory.Settings.TEXT_SELECTION_CLASS);
        }

        markManager.endMark();

        // The Swing Timer fires once, 500 ms later on the event thread, and removes both marks
        // within their own beginMark/endMark bracket.
        Timer timer = new Timer(500, new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    markManager.beginMark();
                    markManager.remove(startId);
                    markManager.remove(endId);
                    markManager.endMark();
                }
            });
        timer.setRepeats(false);
        timer.start();

        return CommandResult.DONE;
    }

    /**
     * A negative fromOffset means scanning from the node's last character. The method returns the
     * position where charCount drops to 0, or null, leaving charCount as it is for the next node.
     */
    private TextOffset processTextNode(TextNode text, int fromOffset)
    {
        char[] chars = text.getTextChars();
        if(fromOffset < 0) {
            fromOffset = chars.length - 1;
        }
        for(int i = fromOffset; i >= 0; --i) {
            char ch = chars[i];

            if(ch == insertedChar) {
                ++charCount;
            } else if(ch == matchingChar) {
                --charCount;

                if(charCount == 0) {
                    // Found the matching char.
                    return new TextOffset(text, i);
                }
            }
        }

        return null;
    }

    public Object processText(Text text) {
        return processTextNode(text, -1);
    }

    public Object processPI(ProcessingInstruction pi) {
        return processTextNode(pi, -1);
    }

    public Object processComment(Comment comment) {
        return processTextNode(comment, -1);
    }

    /**
     * Elements hold no characters; returning null means no match was found at this step.
     */
    public Object enterElement(Element elem) {
        return null;
    }

    public Object leaveElement(Element elem) {
        return null;
    }
}
