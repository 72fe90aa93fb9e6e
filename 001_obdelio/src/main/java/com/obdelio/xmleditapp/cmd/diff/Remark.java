/*
 * Implements a command that works on remarks, which are processing instructions whose target is
 * REMARK_TARGET. prepare checks the argument ("edit" with optional JSON, "delete", "deleteAll",
 * "previous", "next", "first", "last") against the current selection or caret. For "edit" it also
 * records in fields where a new remark will go. doExecute parses the argument again and
 * dispatches. The edit path reads those fields and clears them, so prepare must run before each
 * edit execution. The XPath queries used to delete and find remarks are parsed on first use,
 * cached in fields, and all evaluated with one shared exprContext.
 */
package com.obdelio.xmleditapp.cmd.diff;

import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprParser;
import com.obdelio.xml.xpath.NodeIterator;
import com.obdelio.xml.xpath.NodeSetExpr;
import com.obdelio.xml.xpath.OutermostExprContext;
import com.obdelio.xml.xpath.ParseException;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;
import java.util.Date;

/**
 * Edits, deletes and navigates the remarks of the current document.
 */
public final class Remark extends CommandBase {
    /**
     * The XPath strings below repeat this target literally, so changing it means changing them
     * too.
     */
    public static final String REMARK_TARGET = "xxe-remark";

    // insertTextNode, insertOffset, insertBefore: where the new remark will
    // be inserted, when executing action="edit".
    //
    //   * When "insertTextNode" is not null, the remark is inserted at
    //     position "insertOffset" in this text node.
    //   * Otherwise, the remark is inserted immediately before "insertBefore"
    //     (which may be null).

    private Element remarkParent;
    private TextNode insertTextNode;
    private int insertOffset;
    private Node insertBefore;

    /**
     * One context object is shared by every evaluation of the cached expressions below. Each
     * expression stays null until its first use.
     */
    private OutermostExprContext exprContext = new OutermostExprContext();
    private NodeSetExpr allRemarksExpr;
    private NodeSetExpr previousRemarksExpr;
    private NodeSetExpr nextRemarksExpr;
    private NodeSetExpr firstRemarkExpr;
    private NodeSetExpr lastRemarkExpr;

    public Remark() {
        super(false, true);
    }

    @Override
    public boolean prepare(DocumentView docView,
                           String args,
                           int mouseX,
                           int mouseY) {
        // Resetting first ensures a rejected or non-edit call never leaves an insertion point from
        // an earlier prepare for editRemark to pick up.
        remarkParent = null;
        insertTextNode = null;
        insertOffset = 0;
        insertBefore = null;

        Document document = docView.getDocument();
        if (document == null) {
            return false;
        }

        if (args == null) {
            args = "edit";
        }

        // startsWith is used because an edit argument may carry JSON after the word "edit".
        if (args.startsWith("edit")) {
            ProcessingInstruction remark = getSelectedRemark(docView);
            if (remark != null) {
                // When a remark is selected, the edit replaces it, so only its parent is needed.
                remarkParent = remark.getParentElement();
            } else {
                MarkManager markManager = docView.getMarkManager();
                if (markManager == null) {
                    return false;
                }

                NodeMark selected = markManager.getSelected();

                // A node selection becomes "insert before the selected node". A second selected
                // node that differs from the first means a range, which is rejected.
                if (selected != null) {
                    insertBefore = selected.getNode();
                    NodeMark selected2 = markManager.getSelected2();
                    if (selected2 != null && selected2.getNode() != insertBefore) {
                        return false;
                    }
                    remarkParent = insertBefore.getParentElement();
                } else {
                    TextLocation dot = markManager.getDot();
                    if (dot == null) {
                        return false;
                    }

                    TextLocation mark = markManager.getMark();
                    // With no node selected the caret is used, but only when mark and dot
                    // coincide. A text range makes prepare fail.
                    if (mark != null && (mark.getTextNode() != dot.getTextNode() ||
                                         mark.getOffset() != dot.getOffset())) {
                        return false;
                    }

                    insertTextNode = dot.getTextNode();
                    insertOffset = dot.getOffset();

                    // Example for a text node of length 6: offset 0 inserts before it, offset 6
                    // inserts before its next sibling, and offset 3 splits it. The split happens
                    // only for an editable TEXT node; otherwise the remark goes before the node.
                    if (insertOffset == 0) {
                        insertBefore = insertTextNode;
                        insertTextNode = null;
                    } else if (insertOffset == insertTextNode.getTextLength()) {
                        insertBefore = insertTextNode.getNextSibling();
                        insertTextNode = null;
                        insertOffset = 0;
                    } else if (insertTextNode.getType() != Node.Type.TEXT ||
                               !insertTextNode.isEditable()) {
                        insertBefore = insertTextNode;
                        insertTextNode = null;
                        insertOffset = 0;
                    }
               
                    if (insertTextNode != null) {
                        remarkParent = insertTextNode.getParentElement();
                    } else if (insertBefore == null) {
                        // A null insertBefore (caret at the end of the last child) has no parent
                        // to ask, so the parent comes from the caret's text node.
                        remarkParent = dot.getTextNode().getParentElement();
                    } else {
                        remarkParent = insertBefore.getParentElement();
                    }
                }
            }

            // Every edit case ends here. The remark is written into remarkParent, so it must exist
            // and be editable.
            if (remarkParent == null || !remarkParent.isEditable()) {
                return false;
            }
        } else if ("delete".equals(args)) {
            ProcessingInstruction remark = getSelectedRemark(docView);
            if (remark == null) {
                return false;
            }

            Element parent = remark.getParentElement();
            if (parent == null || !parent.isEditable()) {
                return false;
            }
        } else if ("deleteAll".equals(args)) {
            Element rootElement = document.getRootElement();
            // Deleting all remarks is allowed only when the root element is editable. Remarks in
            // non-editable elements are still skipped one by one in deleteAllRemarks.
            if (!rootElement.isEditable()) {
                return false;
            }
        } else if ("previous".equals(args) || "next".equals(args) ||
                   "first".equals(args) || "last".equals(args)) {
            // Do nothing.
        } else {
            return false;
        }

        return true;
    }

    /**
     * Returns the selected node only if it is a processing instruction with the remark target, and
     * null for any other selection.
     */
    private static ProcessingInstruction getSelectedRemark(DocumentView docView) {
        Node selected = docView.getSelectedNode(true);

        if (selected != null &&
            selected.getType() == Node.Type.PROCESSING_INSTRUCTION &&
            REMARK_TARGET.equals(((ProcessingInstruction) selected).getTarget())) {
            return (ProcessingInstruction) selected;
        }

        return null;
    }

    @Override
    public CommandResult doExecute(final DocumentView docView,
                                   String args,
                                   int mouseX,
                                   int mouseY) {
        // The flag is true only when the view has a dialog parent. It chooses between opening an
        // editor dialog and returning a stopped result, and it decides how navigation selects the
        // found remark.
        boolean stopped = (docView.getDialogParent() != null);
        boolean selectIt = true;
        ProcessingInstruction result = null;

        if (args == null) {
            args = "edit";
        }

        if (args.startsWith("edit")) {
            RemarkInfo info = null;

            // substring(4) removes the word "edit". A JSON parse failure is ignored and leaves
            // info null, as if no JSON had been given.
            String json = args.substring(4).trim();
            if (json.length() > 0) {
                try {
                    info = RemarkInfo.parse(json);
                } catch (Exception e) {
                    // Ignored.
                }
            }

            // With no JSON and no dialog parent, nothing is edited. The command returns a stopped
            // result holding the selected remark as JSON, or "" when no remark is selected.
            if (info == null && !stopped) {
                json = "";
                ProcessingInstruction remark = getSelectedRemark(docView);
                if (remark != null) {
                    try {
                        json = RemarkInfo.parse(remark.getText()).toJSON();
                    } catch (Exception e) {
                        return CommandResult.failed(Msg.msg("cannotParseRemark", ThrowableUtil.reason(e)));
                    }
                }

                return CommandResult.stopped(json);
            }

            result = editRemark(docView, info);
            // After an edit, selectNode is always used rather than selectShowNode.
            selectIt = false;
        } else if ("delete".equals(args)) {
            deleteRemark(docView);
        } else if ("deleteAll".equals(args)) {
            // Failures while deleting or navigating are printed and the command still returns
            // DONE.
            try {
                deleteAllRemarks(docView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if ("previous".equals(args)) {
            try {
                result = findRemark(docView, /*forward*/false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if ("next".equals(args)) {
            try {
                result = findRemark(docView, /*forward*/true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if ("first".equals(args)) {
            try {
                result = findRemark2(docView, /*last*/false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if ("last".equals(args)) {
            try {
                result = findRemark2(docView, /*last*/true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // result is null when nothing was found, the edit was cancelled, or the remark was
        // deleted, and then the selection is left alone.
        if (result != null) {
            if (selectIt && stopped) {
                docView.selectShowNode(result);
            } else {
                docView.selectNode(result);
            }
        }

        return CommandResult.DONE;
    }

    /**
     * Copies the insertion point that prepare recorded and clears the fields at once, so each
     * prepare serves a single edit. The selected remark is looked up again here, so the selection
     * must match the one prepare saw, because parent came from that selection. The method returns
     * the inserted remark, or null when the user cancels or the remark is deleted.
     */
    private ProcessingInstruction editRemark(DocumentView docView, RemarkInfo info) {
        Element parent = this.remarkParent;
        TextNode insertTextNode = this.insertTextNode;
        int insertOffset = this.insertOffset;
        Node insertBefore = this.insertBefore;

        this.remarkParent = null;
        this.insertTextNode = null;
        this.insertOffset = 0;
        this.insertBefore = null;

        ProcessingInstruction remark = getSelectedRemark(docView);

        if (info == null) {
            info = editRemark(remark, docView);
            if (info == null) {
                return null;
            }
        }

        ProcessingInstruction newRemark = null;
        // Info that notARemarkInfo rejects turns the edit into a deletion of the existing remark,
        // or into nothing when there was no remark.
        if (!RemarkInfo.notARemarkInfo(info)) {
            newRemark = new ProcessingInstruction(REMARK_TARGET);
            newRemark.setText(info.toString());
            // Mark the remark as read-only.
            newRemark.putProperty(Constants.READ_ONLY_PROPERTY, Boolean.TRUE);
        }

        if (newRemark == null) {
            if (remark != null) {
                deleteRemark(docView);
            }
        } else {
            if (remark != null) {
                // The existing remark is replaced in place rather than removed and reinserted.
                parent.replaceChild(remark, newRemark);
            } else {
                ElementEditor elementEditor = docView.getElementEditor();
                elementEditor.editElement(parent);
                // Either a split of the text node at insertOffset, or an insertion before
                // insertBefore, following the rule stated with the fields.
                if (insertTextNode != null) {
                    elementEditor.insert(insertTextNode, insertOffset, newRemark);
                } else {
                    elementEditor.insert(insertBefore, newRemark);
                }
            }

            docView.describeUndo(Msg.msg("editRemark"));
        }

        return newRemark;
    }

    /**
     * Builds the RemarkInfo to show in the editor dialog, starting from the selected remark's text
     * when it parses. A parse error is reported in the status bar and handled like a missing
     * remark: a blank remark by the current editor id, dated now, is offered. The editor's result
     * is returned, and a null makes the caller stop without changes.
     */
    private static RemarkInfo editRemark(ProcessingInstruction remark,
                                         DocumentView docView) {
        RemarkInfo info = null;
        if (remark != null) {
            try {
                info = RemarkInfo.parse(remark.getText());
            } catch (Exception e) {
                docView.showStatus(Msg.msg("cannotParseRemark", ThrowableUtil.reason(e)));
            }
        }

        String currentEditorId = RemarkInfo.getCurrentEditorId(docView.getCommandEnv());

        Component parent = docView.getDialogParent();

        if (info == null) {
            info = new RemarkInfo(currentEditorId, new Date(), "", null);
            return RemarkEditor.editRemark(parent, info, currentEditorId);
        } else {
            RemarkEditor editor = new RemarkEditor(parent);
            return editor.edit(info, currentEditorId);
        }
    }

    /**
     * Requires a selected remark, since the remark is used without a null check. prepare
     * guarantees this for "delete", and editRemark calls this only when a remark exists.
     */
    private static void deleteRemark(DocumentView docView) {
        MarkManager markManager = docView.getMarkManager();
        // The mark changes happen between beginMark and endMark. The selection and mark named here
        // are removed after the node is taken out.
        markManager.beginMark();

        ProcessingInstruction remark = getSelectedRemark(docView);
        Element parent = remark.getParentElement();
        parent.removeChild(remark);

        docView.describeUndo(Msg.msg("deleteRemark"));

        markManager.remove("MARK");
        markManager.remove("SELECTED2");
        markManager.remove("SELECTED");
        markManager.endMark();
    }

    private void deleteAllRemarks(DocumentView docView)
        throws ParseException, EvalException {
        MarkManager markManager = docView.getMarkManager();
        markManager.beginMark();

        Document document = docView.getDocument();

        // The query finds remark processing instructions at any depth below the document root, in
        // document order.
        if (allRemarksExpr == null) {
            allRemarksExpr = ExprParser.parseNodeSetExpr(
                "/descendant::processing-instruction('xxe-remark')", document);
        }

        int ndeletions = 0;
        NodeIterator iter = allRemarksExpr.eval(document, exprContext);

        for (;;) {
            XNode node = iter.next();
            if (node == null) {
                break;
            }

            ProcessingInstruction pi = (ProcessingInstruction) node;
            Element parent = pi.getParentElement();

            // Remarks with no parent element or a non-editable parent are left in place and not
            // counted.
            if (parent != null && parent.isEditable()) {
                // The edit is opened only at the first actual deletion and closed only when the
                // count is positive, so the two calls stay paired. A run that deletes nothing
                // records no undo step.
                if (ndeletions == 0) {
                    document.beginEdit();
                }

                ++ndeletions;
                parent.removeChild(pi);
            }
        }

        // The count is shown even when it is zero.
        docView.showStatus(Msg.msg("deletedRemarks", ndeletions));

        if (ndeletions > 0) {
            document.endEdit();
            docView.describeUndo(Msg.msg("deleteAllRemarks"));
        }

        markManager.endMark();
        // Listeners are notified even when nothing was removed.
        markManager.notifyContextChangeListeners();
    }

    private ProcessingInstruction findRemark(DocumentView docView,
                                             boolean forward)
        throws ParseException, EvalException {
        // The search starts from the selected node or, when none is selected, from the caret's
        // text node. With neither, null is returned without a status message.
        Node context = null;

        MarkManager markManager = docView.getMarkManager();
        if (markManager != null) {
            NodeMark selected = markManager.getSelected();
            if (selected != null) {
                context = selected.getNode();
            } else {
                TextLocation dot = markManager.getDot();
                if (dot != null) {
                    context = dot.getTextNode();
                }
            }
        }

        if (context == null) {
            return null;
        }

        NodeSetExpr expr;

        if (forward) {
            if (nextRemarksExpr == null) {
                // In XPath, following is a forward axis and preceding a reverse one, so [1] picks
                // the nearest remark in each direction. Each expression is parsed against the
                // document of its first use and cached for later calls.
                nextRemarksExpr = ExprParser.parseNodeSetExpr(
                    "following::processing-instruction('xxe-remark')[1]", docView.getDocument());
            }

            expr = nextRemarksExpr;
        } else {
            if (previousRemarksExpr == null) {
                previousRemarksExpr = ExprParser.parseNodeSetExpr(
                    "preceding::processing-instruction('xxe-remark')[1]", docView.getDocument());
            }

            expr = previousRemarksExpr;
        }

        NodeIterator iter = expr.eval(context, exprContext);
        XNode node = iter.next();

        if (node == null) {
            docView.showStatus(forward ? Msg.msg("noNextRemark") :
                               Msg.msg("noPreviousRemark"));
            return null;
        } else {
            return (ProcessingInstruction) node;
        }
    }

    private ProcessingInstruction findRemark2(DocumentView docView,
                                              boolean last)
        throws ParseException, EvalException {
        // Unlike findRemark, this searches from the document root, so it needs no selection.
        Document document = docView.getDocument();
        if (document == null) {
            return null;
        }

        NodeSetExpr expr;

        if (last) {
            if (lastRemarkExpr == null) {
                // [last()] keeps the final match in document order, and [1] below keeps the first
                // match. An empty result in either case reports that there are no remarks.
                lastRemarkExpr = ExprParser.parseNodeSetExpr(
                    "/descendant::processing-instruction('xxe-remark')[last()]", document);
            }

            expr = lastRemarkExpr;
        } else {
            if (firstRemarkExpr == null) {
                firstRemarkExpr = ExprParser.parseNodeSetExpr(
                    "/descendant::processing-instruction('xxe-remark')[1]", document);
            }

            expr = firstRemarkExpr;
        }

        NodeIterator iter = expr.eval(document, exprContext);
        XNode node = iter.next();

        if (node == null) {
            docView.showStatus(Msg.msg("noRemarks"));
            return null;
        } else {
            return (ProcessingInstruction) node;
        }
    }
}
