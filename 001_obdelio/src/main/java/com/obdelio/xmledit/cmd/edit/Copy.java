/*
 * Copies the current selection as a string to the view's XML clipboard. prepare only checks that
 * something is copyable: a node selection, a non-empty text range between mark and dot, or a
 * parameter starting with "[implicitElement]" or "[implicitNode]". copySelection handles the same
 * cases through three protected copy methods that delegate to the element or text editor.
 * doExecute stores the string in the clipboard, notifies listeners and keeps it for
 * getLastCopiedText.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.MacroRecorder;

public class Copy extends CommandBase implements MacroRecorder.Copy {
    public Copy() {
        super(false, true);
    }

    // Preparation --------------------------------------------------------

    public boolean prepare(DocumentView view, String parameter, int x, int y)
    {
        // Cleared first, so a failed prepare leaves no earlier copy behind.
        lastCopied = null;

        MarkManager markManager = view.getMarkManager();
        if (markManager == null) {
            return false;
        }

        if (markManager.getSelected() != null) {
            return true;
        }

        TextLocation dot = markManager.getDot();
        if (dot == null) {
            return false;
        }

        TextLocation mark = markManager.getMark();

        // A mark at the same node and offset as the dot is an empty range and does not count as
        // copyable.
        if (mark != null &&
            (mark.getTextNode() != dot.getTextNode() ||
             mark.getOffset() != dot.getOffset())) {
            return true;
        }

        // [implicitElement] ...
        // [implicitNode] ...

        if (isImplicitElement(parameter) ||
            isImplicitNode(parameter)) {
            return true;
        }

        return false;
    }

    private static final boolean isImplicitNode(String paramspec)
    {
        // The marker must open the parameter; an occurrence later in the string does not count.
        return (paramspec != null &&
                paramspec.startsWith("[implicitNode]"));
    }

    private static final boolean isImplicitElement(String paramspec)
    {
        return (paramspec != null &&
                paramspec.startsWith("[implicitElement]"));
    }

    // Copy ---------------------------------------------------------------

    public CommandResult doExecute(DocumentView view, String parameter,
                                   int x, int y)
    {
        String copied = copySelection(view, parameter);

        view.getXMLClipboard().set(copied);

        // Notify listeners that the clipboard contents changed.
        view.notifyContextChangeListeners();

        // The copied string, possibly null, is kept for getLastCopiedText.
        this.lastCopied = copied;

        return CommandResult.DONE;
    }

    public String copySelection(DocumentView view, String parameter) {
        MarkManager markManager = view.getMarkManager();
        if (markManager == null) {
            return null;
        }

        String copied = null;

        NodeMark sel_1 = markManager.getSelected();

        if (sel_1 != null) {
            Element parent = sel_1.getNode().getParentElement();

            // A selected node without a parent element is copied whole, cast to Element.
            if (parent == null) {
                copied = copyElement((Element) sel_1.getNode(), view, parameter);
            } else {
                NodeMark sel_2 = markManager.getSelected2();
                if (sel_2 == null) {
                    sel_2 = sel_1; // get subtree; always.
                }

                copied = copyNodeRange(parent, sel_1.getNode(), sel_2.getNode(),
                                       view, parameter);
            }
        } else {
            TextLocation dot = markManager.getDot();
            if (dot == null) {
                return null;
            }

            TextLocation mark = markManager.getMark();

            if (mark != null &&
                (mark.getTextNode() != dot.getTextNode() ||
                 mark.getOffset() != dot.getOffset())) {
                // The mark is passed as the begin location and the dot as the end, in that order.
                copied = copyTextRange(mark.getTextNode(), mark.getOffset(),
                                       dot.getTextNode(), dot.getOffset(),
                                       view, parameter);
            } else if (isImplicitElement(parameter)) {
                copied = copyElement(dot.getTextNode().getParentElement(),
                                     view, parameter);
            } else if (isImplicitNode(parameter)) {
                TextNode text = dot.getTextNode();

                // The caret's text node is copied as a one-node range under its parent element.
                copied = copyNodeRange(text.getParentElement(), text, text,
                                       view, parameter);
            }
        }

        // Null when no case applied, such as an empty range with no implicit marker.
        return copied;
    }

    protected String copyElement(Element elem, DocumentView view,
                                 String parameter) {
        ElementEditor elementEditor = view.getElementEditor();
        // editElement must come first, because copy() and copy(first, last) act on the element
        // most recently passed to it.
        elementEditor.editElement(elem);

        return elementEditor.copy();
    }

    protected String copyNodeRange(Element parent,
                                   Node firstNode, Node lastNode,
                                   DocumentView view,
                                   String parameter) {
        ElementEditor elementEditor = view.getElementEditor();
        elementEditor.editElement(parent);

        return elementEditor.copy(firstNode, lastNode);
    }

    protected String copyTextRange(TextNode beginText, int beginOffset,
                                   TextNode endText, int endOffset,
                                   DocumentView view,
                                   String parameter) {
        return view.getTextEditor().
            copy(beginText, beginOffset, endText, endOffset);
    }

    public String getLastCopiedText() {
        return this.lastCopied;
    }

    private String lastCopied;
}
