/*
 * Implements the delete command and, through the cut flag, the cut command. It removes a selected
 * node range, the text between the mark and the dot, or an implicit node taken from the dot's text
 * node. prepare picks one of these three cases and asks the element or text editor whether it is
 * allowed. doExecute repeats the same case choice without rechecking those permissions and
 * performs the removal. Options arrive in one param string, read as a "force" prefix and an
 * "[implicitElement]" or "[implicitNode]" suffix.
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
import com.obdelio.xmledit.edit.TextEditor;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Delete command.
 *
 * <p>Command name: <tt>"delete"</tt>.</p>
 *
 * <p>Deletes the selected node range or the text range between the
 * mark and the dot.</p>
 *
 * <p>A <tt>delete</tt> command recognizes the following options.
 * <ul>
 * <li><tt>[implicitElement]</tt>: If there is no selection,
 * delete the parent element of the text node containing the dot.</li>
 * <li><tt>[implicitNode]</tt>: If there is no selection,
 * delete the text node containing the dot.</li>
 * <li><tt>"force"</tt>: Delete the nodes even if the deletion is not
 * valid, provided that the parent element can be edited.</li>
 * </ul></p>
 */
public class Delete extends CommandBase {
    /**
     * When true, doExecute calls the editors' cut methods, puts the returned string in the XML
     * clipboard and labels the undo entry with the cut message. Only the protected constructor
     * sets it, as the Cut subclass does with true.
     */
    private final boolean cut;

    public Delete() {
        this(false);
    }

    protected Delete(boolean cut) {
        super(false, true);
        this.cut = cut;
    }

    /**
     * Checks if the selected node range, the text range between the mark
     * and the dot or the implicit node can be deleted.
     */
    @Override
    public boolean prepare(DocumentView view, String param, int x, int y) {
        MarkManager mm = view.getMarkManager();
        // Without a mark manager there is no selection, mark or dot to act on, so the command is
        // unavailable.
        if (mm == null) {
            return false;
        }

        ElementEditor elementEditor = view.getElementEditor();

        NodeMark selected = mm.getSelected();

        if (selected != null) {
            Element parent = selected.getNode().getParentElement();
            if (parent == null) {
                return false;
            }

            // With no second selection mark, the range is just the selected node, so first and
            // last below are the same node.
            NodeMark selected2 = mm.getSelected2();
            if (selected2 == null) {
                selected2 = selected;
            }

            // The parent is loaded into the element editor first, because canEditElement and
            // canDelete below are evaluated against the element set here.
            elementEditor.editElement(parent);

            Node first = selected.getNode();
            Node last = selected2.getNode();

            // The deletion passes if it is valid, or if "force" was given, the parent is editable
            // and Node.canReplace accepts the range. Force therefore relaxes only the validity
            // check, not editability.
            if ((isForce(param) &&
                 elementEditor.canEditElement() && Node.canReplace(first, last)) ||
                elementEditor.canDelete(first, last)) {
                return true;
            }
        } else {
            TextLocation dot = mm.getDot();
            TextLocation mark = mm.getMark();

            if (dot != null) {
                // A mark at the same offset of the same text node as the dot spans nothing, so it
                // is treated as no text selection.
                if (mark != null &&
                    (mark.getTextNode() != dot.getTextNode() ||
                     mark.getOffset() != dot.getOffset())) {
                    TextEditor textEditor = view.getTextEditor();
                    return textEditor.canDelete(mark, dot);
                } else {
                    Node node = null;
                    // Without a selection, only the implicit options supply a node. With neither
                    // option, node stays null and prepare returns false.
                    if (isImplicitElement(param)) {
                        node = dot.getTextNode().getParentElement();
                    } else if (isImplicitNode(param)) {
                        node = dot.getTextNode();
                    }

                    if (node != null) {
                        Element parent = node.getParentElement();
                        // A node with no parent element cannot be removed this way, since the
                        // element editor needs a parent to edit.
                        if (parent == null) {
                            return false;
                        }

                        elementEditor.editElement(parent);

                        if ((isForce(param) &&
                             elementEditor.canEditElement() && Node.canReplace(node, node)) ||
                            elementEditor.canDelete(node, node)) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Options are matched by position. For example, "force[implicitNode]" starts with "force" and
     * ends with "[implicitNode]", so both isForce and isImplicitNode return true; a null param
     * means no option.
     */
    private static final boolean isForce(String param) {
        return (param != null && param.startsWith("force"));
    }

    private static final boolean isImplicitNode(String param) {
        return (param != null && param.endsWith("[implicitNode]"));
    }

    private static final boolean isImplicitElement(String param) {
        return (param != null && param.endsWith("[implicitElement]"));
    }

    /**
     * Does the actual deletion (or cut) of the node range, the text range
     * or the implicit node.
     */
    @Override
    public CommandResult doExecute(DocumentView view, String param,
                                   int x, int y) {
        ElementEditor elementEditor = view.getElementEditor();
        String cutData = null;

        MarkManager mm = view.getMarkManager();
        // Every mark removal and edit below happens between beginMark and endMark, which stay
        // paired on every path through this method.
        mm.beginMark();

        NodeMark selected = mm.getSelected();
        if (selected != null) {
            NodeMark selected2 = mm.getSelected2();
            if (selected2 == null) {
                selected2 = selected;
            }

            if (cut) {
                cutData = cut(elementEditor, selected.getNode(), selected2.getNode());
            } else {
                delete(elementEditor, selected.getNode(), selected2.getNode());
            }

            // The removed range is no longer selected, so both selection marks are dropped.
            mm.remove("SELECTED");
            mm.remove("SELECTED2");
        } else {
            TextLocation dot = mm.getDot();
            TextLocation mark = mm.getMark();

            if (mark != null &&
                (mark.getTextNode() != dot.getTextNode() ||
                 mark.getOffset() != dot.getOffset())) {
                if (cut) {
                    cutData = cut(view.getTextEditor(), mark, dot);
                } else {
                    delete(view.getTextEditor(), mark, dot);
                }
            } else {
                if (isImplicitElement(param)) {
                    Element parent = dot.getTextNode().getParentElement();
                    cutData = cut(elementEditor, parent, parent);
                } else if (isImplicitNode(param)) {
                    TextNode node = dot.getTextNode();
                    cutData = cut(elementEditor, node, node);
                }
            }

            mm.remove("MARK");
        }

        // The undo entry is labeled with the same cut or delete message that the Edit menu shows
        // for its Cut and Delete items.
        view.describeUndo(cut? Msg.msg("D.cut") : Msg.msg("D.delete"));

        if (cut) {
            view.getXMLClipboard().set(cutData);
        }

        mm.endMark();

        return CommandResult.DONE;
    }

    /**
     * These overloads let doExecute choose the cut or delete form on the element editor for node
     * ranges and on the text editor for text ranges.
     */
    private static final String cut(ElementEditor editor, Node node1, Node node2) {
        return editor.cut(node1, node2);
    }

    private static final String cut(TextEditor editor, TextLocation loc1, TextLocation loc2) {
        return editor.cut(loc1, loc2);
    }

    private static final void delete(ElementEditor editor, Node node1, Node node2) {
        editor.delete(node1, node2);
    }

    private static final void delete(TextEditor editor, TextLocation loc1, TextLocation loc2) {
        editor.delete(loc1, loc2);
    }
}
