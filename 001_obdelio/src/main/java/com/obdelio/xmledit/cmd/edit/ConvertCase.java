/*
 * Changes the letter case of selected text to lower, upper or capitalized words, chosen by the
 * parameter "lower", "upper" or "capital". prepare turns a node selection or the mark and dot into
 * begin and end text nodes with offsets. With only a caret, it extends the range to the end of the
 * current word, and it fails when an endpoint is not editable. doExecute converts one node
 * directly, or each range gathered by TextCollector inside one document edit. It corrects offsets
 * for changes in text length, then places the caret. The range fields carry from prepare into
 * doExecute and are reset afterwards.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.EditUtil;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextCollector;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.edit.TextRange;
import com.obdelio.xmledit.edit.TextRangeList;
import com.obdelio.xmledit.view.DocumentView;

public final class ConvertCase extends CommandBase {
    public ConvertCase() {
        super(false, true);
    }

    public boolean prepare(DocumentView view, String parameter, int x, int y)
    {
        charCase = null;
        convertToWordEnd = false;
        beginText = endText = null;
        beginOffset = endOffset = -1;

        MarkManager markManager = view.getMarkManager();
        if (markManager == null) {
            return false;
        }

        if ("lower".equals(parameter)) {
            charCase = CharCase.LOWER;
        } else if ("upper".equals(parameter)) {
            charCase = CharCase.UPPER;
        } else if ("capital".equals(parameter)) {
            charCase = CharCase.CAPITAL;
        } else {
            return false;
        }

        NodeMark sel1 = markManager.getSelected();

        if (sel1 != null) {
            Node node1 = sel1.getNode();
            Node nodeN = node1;

            NodeMark sel2 = markManager.getSelected2();
            if (sel2 != null) {
                nodeN = sel2.getNode();
            }

            if (nodeN != node1) {
                // checkRange tests node1 and nodeN under node1's parent; REVERSED means nodeN
                // comes first, and any other non-OK status fails.
                switch (EditUtil.checkRange(node1.getParent(), node1, nodeN)) {
                case OK:
                    break;
                case REVERSED:
                    {
                        // Swap node1 and nodeN.
                        Node tmp = node1;
                        node1 = nodeN;
                        nodeN = tmp;
                    }
                    break;
                default:
                    return false;
                }
            }

            // The range starts at offset 0 of the first text node found from node1.
            beginText = (TextNode) Traversal.traverse(node1, Traversal.textNodeFinder);

            if (beginText == null) {
                return false;
            }

            beginOffset = 0;

            // Walks back from nodeN through previous siblings, searching each subtree backwards
            // for text, and stops at node1 even when nothing is found.
            for (Node node = nodeN; node != null;
                 node = node.getPreviousSibling()) {
                endText = (TextNode) Traversal.traverseBackwards(node, Traversal.textNodeFinder);
                if (endText != null || node == node1) {
                    break;
                }
            }

            if (endText == null) {
                return false;
            }

            // The range ends at the end of the last text node found, so it is converted
            // completely.
            endOffset = endText.getTextLength();

            // A selection whose only text is empty yields a zero-length range and fails.
            if (beginText == endText && beginOffset == endOffset) {
                return false;
            }
        } else {
            TextLocation dot = markManager.getDot();
            if (dot == null) {
                return false;
            }

            beginText = dot.getTextNode();
            beginOffset = dot.getOffset();

            TextLocation mark = markManager.getMark();
            if (mark != null) {
                endText = mark.getTextNode();
                endOffset = mark.getOffset();
            } else {
                // Without a mark the range is empty at the caret, which selects word-end mode
                // below.
                endText = beginText;
                endOffset = beginOffset;
            }

            // Either 2 different text nodes.

            if (beginText == endText) {
                if (beginOffset == endOffset) {
                    // Or a single insertion point: convert up to the end of
                    // the word.

                    int textLength = beginText.getTextLength();

                    // Scans forward from the caret to the next XML space or the end of the text.
                    // In "hello world" with the caret at 2, endOffset becomes 5 and "llo" is
                    // converted. A caret on a space gives no characters and prepare fails.
                    for (int i = endOffset; i < textLength; ++i) {
                        char ch = beginText.getTextChar(i);

                        if (XMLText.isXMLSpace(ch)) {
                            break;
                        }

                        ++endOffset;
                    }

                    if (endOffset == beginOffset) {
                        return false;
                    }

                    convertToWordEnd = true;
                } else if (beginOffset > endOffset) {
                    int tmp = beginOffset;
                    beginOffset = endOffset;
                    endOffset = tmp;
                }
            }
        }

        // Only the endpoint nodes are checked; convertCase skips any uneditable node inside the
        // range.
        if (beginText == endText) {
            return beginText.isEditable();
        }

        return (beginText.isEditable() &&
                endText.isEditable());
    }

    private enum CharCase {
        LOWER, UPPER, CAPITAL
    }

    private CharCase charCase;
    private boolean convertToWordEnd;
    private TextNode beginText;
    private int beginOffset;
    private TextNode endText;
    private int endOffset;

    public CommandResult doExecute(DocumentView view, String parameter,
                                   int x, int y)
    {
        MarkManager markManager = view.getMarkManager();
        markManager.beginMark();

        boolean swapped = false;

        if (beginText == endText) {
            int oldLength = beginText.getTextLength();
            convertCase(charCase, beginText, beginOffset, endOffset - beginOffset);
            // LOWER and UPPER use String case mapping, which can change length ("ß" upper-cases to
            // "SS"), so endOffset is shifted by the difference to stay after the converted text.
            endOffset += beginText.getTextLength() - oldLength;
        } else {
            Document document = view.getDocument();
            // All per-node replacements happen between beginEdit and endEdit.
            document.beginEdit();

            TextRangeList tmp = new TextRangeList();
            TextCollector tc = new TextCollector();

            // swapped is true when the collector found the end location before the begin location.
            swapped =
                (tc.collect(beginText, beginOffset, endText, endOffset, tmp) ==
                 TextCollector.Status.COLLECTED_AFTER_SWAP);

            TextRange[] list = tmp.list;
            int count = tmp.size;

            for (int i = 0; i < count; ++i) {
                TextRange range = list[i];
                int oldLength = range.text.getTextLength();
                convertCase(charCase, range.text,
                            range.offset, range.count);
                // The range in the later text ends at the caret's offset, which follows a change
                // of length.
                if (range.text == (swapped ? beginText : endText)) {
                    int delta = range.text.getTextLength() - oldLength;
                    if (swapped)
                        beginOffset += delta;
                    else
                        endOffset += delta;
                }
            }

            document.endEdit();
        }

        view.describeUndo(Msg.msg("CC.convertCase"));

        markManager.remove("SELECTED");
        markManager.remove("SELECTED2");
        markManager.remove("MARK");

        TextLocation dot = markManager.getDot();

        // After a swap the later endpoint is beginText/beginOffset, so the caret goes there. In
        // word-end mode the caret moves to the next word when possible. Otherwise it goes to the
        // end of the converted range.
        if (swapped) {
            dot.moveTo(beginText, beginOffset);
        } else if (!convertToWordEnd || !dot.moveToNextWord()) {
            dot.moveTo(endText, endOffset);
        }

        markManager.endMark();

        // The range state is reset so the next run depends on a fresh prepare.
        convertToWordEnd = false;
        beginText = null;
        beginOffset = -1;
        endText = null;
        endOffset = -1;

        return CommandResult.DONE;
    }

    /**
     * Replaces count characters from offset with their converted form, and silently skips
     * uneditable text. CAPITAL uppercases the first non-space character of the range and after
     * each XML space, and lowercases the rest: "hELLO wORLD" becomes "Hello World". A range
     * starting mid-word, like "llo" in "hello", gives "heLlo". CAPITAL maps one char to one char,
     * so its length never changes.
     */
    private static final void convertCase(CharCase charCase, TextNode text,
                                          int offset, int count)
    {
        if (!text.isEditable()) {
            return;
        }

        char ch[] = text.getTextChars();

        switch (charCase) {
        case LOWER:
            text.replaceText(offset, count,
                             new String(ch, offset, count).toLowerCase());
            break;
        case UPPER:
            text.replaceText(offset, count,
                             new String(ch, offset, count).toUpperCase());
            break;
        case CAPITAL:
            {
                char chc[] = new char [count];
                System.arraycopy(ch, offset, chc, 0, count);

                boolean nextToUpper = true;
                for (int i = 0; i < count; ++i) {
                    char c = chc[i];

                    if (XMLText.isXMLSpace(c)) {
                        nextToUpper = true;
                    } else if (nextToUpper) {
                        nextToUpper = false;
                        chc[i] = Character.toUpperCase(c);
                    } else {
                        chc[i] = Character.toLowerCase(c);
                    }
                }

                text.replaceText(offset, count, new String(chc));
            }
            break;
        }
    }
}
