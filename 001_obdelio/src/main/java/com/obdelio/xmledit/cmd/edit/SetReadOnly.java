/*
 * Changes the read-only state of a node or the editability of the whole view. prepare resolves the
 * target: the document node for [document], no node for [view], or else the single selected node,
 * or the dot's text node or parent element. It then reads the operation from keywords found
 * anywhere in the parameter. `doExecute` edits `Constants.READ_ONLY_PROPERTY` on the node and
 * rebuilds views, or, when `targetNode` is null, switches the view's editable flag. The two
 * methods share `op` and `targetNode`, so prepare must run first.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

/**
   Sets the read-only property of a node, or the editability of the view.

   <p>Parameters:
   <ul>
   <li>[document] [value]
   <li>[view] [value]
   <li>[implicitNode]|[implicitElement] [value]
   <li>[value]
   </ul>

   <p>[value] may be:
   <ul>
   <li>empty, not specified = same as "toggle"
   <li>false
   <li>true
   <li>remove
   <li>toggle
   </ul>
*/
public final class SetReadOnly extends CommandBase {
    /**
     * TOGGLE is the default when no keyword is found.
     */
    public static enum Op {
        FALSE, TRUE, REMOVE, TOGGLE 
    };

    private Op op;
    private Node targetNode; 

    public SetReadOnly() {
        super(false, true);
    }

    public boolean prepare(DocumentView view, String param, int x, int y) {
        targetNode = null;

        // Options are found with `indexOf`, so they may appear anywhere in the parameter.
        if (param != null && param.indexOf("[document]") >= 0) {
            Document doc = view.getDocument();
            if (doc == null)
                return false;
            targetNode = doc;
        } else if (param != null && param.indexOf("[view]") >= 0) {
            // Special case: means "the whole view".
        } else {
            MarkManager marks = view.getMarkManager();
            if (marks == null)
                return false;
            
            NodeMark nmark = marks.getSelected();
            if (nmark != null) {
                NodeMark nmark2 = marks.getSelected2();
                // A second selected node that differs from the first means a multi-node selection,
                // which is rejected.
                if (nmark2 != null && nmark2.getNode() != nmark.getNode())
                    return false;

                targetNode = nmark.getNode();
            } else {
                TextLocation dot = marks.getDot();
                if (dot == null)
                    return false;

                TextLocation mark = marks.getMark();
                // Only a collapsed dot is accepted; a mark elsewhere means a text range.
                if (mark != null  &&
                    (mark.getTextNode() != dot.getTextNode() ||
                     mark.getOffset() != dot.getOffset()))
                    return false;

                if (param != null && param.indexOf("[implicitElement]") >= 0)
                    targetNode = dot.getTextNode().getParentElement();
                else if (param != null && param.indexOf("[implicitNode]") >= 0)
                    targetNode = dot.getTextNode();
                else
                    return false;
            }
        }

        // Nodes for which `lookupInclusion` returns a value are rejected, so the property has to
        // be set on the including node or on an ancestor.
        if (targetNode != null && targetNode.lookupInclusion() != null)
            // Included nodes are rejected: targetNode must be the including
            // node (or a parent node such as the root element).
            return false;

        op = Op.TOGGLE;
        if (param != null) {
            // Keywords are tested in this order: a parameter containing both "false" and "true"
            // gives FALSE. A parameter holding only options, such as "[implicitNode]", falls
            // through to TOGGLE.
            if (param.indexOf("false") >= 0)
                op = Op.FALSE;
            else if (param.indexOf("true") >= 0)
                op = Op.TRUE;
            else if (param.indexOf("remove") >= 0)
                op = Op.REMOVE;
            else
                op = Op.TOGGLE;
        }

        // Succeeds whenever a target, or the view case, was resolved.
        return true;
    }

    public CommandResult doExecute(DocumentView view, String param, 
                                   int x, int y) {
        if (targetNode != null) {
            switch (op) {
            case FALSE:
                targetNode.putProperty(Constants.READ_ONLY_PROPERTY, 
                                       Boolean.FALSE);
                break;
            case TRUE:
                targetNode.putProperty(Constants.READ_ONLY_PROPERTY, 
                                       Boolean.TRUE);
                break;
            case REMOVE:
                targetNode.removeProperty(Constants.READ_ONLY_PROPERTY);
                break;
            // Each branch sets the opposite of the node's effective value, where an absent
            // property counts as the parent's value. Under a non-read-only parent: unset becomes
            // TRUE, TRUE becomes removed, and FALSE becomes TRUE. Under a read-only parent: unset
            // becomes FALSE, FALSE becomes removed, and TRUE becomes FALSE.
            case TOGGLE: {
                Boolean parentValue = Boolean.FALSE;
                Tree parent = targetNode.getParent();
                // A node without a parent is compared against false.
                if (parent != null)
                    parentValue = (parent.lookupProperty(Constants.READ_ONLY_PROPERTY) 
                                   == Boolean.TRUE);
                
                // Null when the node has no explicit value, which selects the last branch.
                Boolean value = ((Boolean) 
                                 targetNode.getProperty(Constants.READ_ONLY_PROPERTY));

                if (value == Boolean.TRUE) {
                    if (!parentValue) 
                        // true -> remove
                        targetNode.removeProperty(Constants.READ_ONLY_PROPERTY);
                    else
                        // true -> false
                        targetNode.putProperty(Constants.READ_ONLY_PROPERTY, 
                                               Boolean.FALSE);
                } else if (value == Boolean.FALSE) {
                    if (parentValue)
                        // false -> remove
                        targetNode.removeProperty(Constants.READ_ONLY_PROPERTY);
                    else
                        // false -> true
                        targetNode.putProperty(Constants.READ_ONLY_PROPERTY, 
                                               Boolean.TRUE);
                } else {
                    if (parentValue)
                        // remove -> false
                        targetNode.putProperty(Constants.READ_ONLY_PROPERTY, 
                                               Boolean.FALSE);
                    else
                        // remove -> true
                        targetNode.putProperty(Constants.READ_ONLY_PROPERTY, 
                                               Boolean.TRUE);
                }
                break;
            }
            default:
                break;
            }

            // The document node is skipped; every other target has all views showing it rebuilt.
            if (targetNode != view.getDocument()) {
                DocumentView.rebuildAllViews(targetNode);
            }

            // Clears the element editor's edited element, then notifies context listeners of the
            // change.
            view.getElementEditor().setEditedElement(null);
            view.notifyContextChangeListeners();
        } else {
            switch (op) {
            // For the view, FALSE and REMOVE both make it editable, while TOGGLE flips its current
            // state.
            case FALSE:
            case REMOVE:
                view.setEditable(true);
                break;
            case TRUE:
                view.setEditable(false);
                break;
            case TOGGLE:
                view.setEditable(!view.isEditable());
                break;
            default:
                break;
            }
        }
        
        return CommandResult.DONE;
    }
}
