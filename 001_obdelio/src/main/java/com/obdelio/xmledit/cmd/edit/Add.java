/*
 * Inserts a new element, named or built from a template, or an empty text node, as a sibling just
 * before or after a target node. The parameter is a keyword from Op, a space, then an operand.
 * prepare parses it, picks the target from the selected node or the caret's text node, and asks
 * the ElementEditor for the insertion point and its fields; it keeps after, choice, target and
 * fieldList for doExecute. doExecute must follow a successful prepare: it finds the matching
 * field, inserts the node, selects it and clears the kept state.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.sxpath.XPath;
import com.obdelio.xml.validate.Field;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

import java.util.ArrayList;
import java.util.HashMap;

/*
 * Adds a node before or after the selected node, the text node
 * containing the caret or its parent element.
 */
public final class Add extends CommandBase
{
    /**
     * Each constant's toString() is the keyword accepted before the first space of the parameter,
     * and the ops table is built from these strings, so changing one changes the command syntax.
     */
    private enum Op
    {
        BEFORE, BEFORE_IMPLICIT_NODE, BEFORE_IMPLICIT_ELEMENT, 
        AFTER, AFTER_IMPLICIT_NODE, AFTER_IMPLICIT_ELEMENT;

        public String toString()
        {
            switch (this) {
            case BEFORE:
                return "before";
            case BEFORE_IMPLICIT_NODE:
                return "before[implicitNode]";
            case BEFORE_IMPLICIT_ELEMENT:
                return "before[implicitElement]";
            case AFTER:
                return "after";
            case AFTER_IMPLICIT_NODE:
                return "after[implicitNode]";
            case AFTER_IMPLICIT_ELEMENT:
                return "after[implicitElement]";
            }

            // Reached for no constant; it is there only because the compiler does not treat the
            // switch as covering every return path.
            return "???";
        }

        public String getLabel()
        {
            // All three BEFORE variants share one undo label, as do the three AFTER variants, so
            // the implicit forms read the same in the undo history.
            switch (this) {
            case BEFORE:
            case BEFORE_IMPLICIT_NODE:
            case BEFORE_IMPLICIT_ELEMENT:
                return Msg.msg("A.before");

            case AFTER:
            case AFTER_IMPLICIT_NODE:
            case AFTER_IMPLICIT_ELEMENT:
                return Msg.msg("A.after");
            }

            return "???";
        }
    }

    public Add()
    {
        super(false, true);
    }

    public boolean prepare(DocumentView view,
                           String parameter, int x, int y)
    {
        // State from an earlier call is cleared first, so a failed prepare never leaves a stale
        // target or field list for doExecute.
        after = false;
        choice = null;
        target = null;
        fieldList.clear();

        Op op = null;
        if (parameter != null)
            op = getOperation(parameter);
        if (op == null)
            return false;

        // Adding is refused while a mark or a second selection exists, so the target always comes
        // from a single selected node or the caret.
        MarkManager mgr = view.getMarkManager();
        if (mgr == null || mgr.getMark() != null || mgr.getSelected2() != null)
            return false;

        // ---

        NodeMark node = mgr.getSelected();
        TextLocation dot = mgr.getDot();

        Node targetNode = null;
        // The AFTER cases set after and fall into the matching BEFORE case, and the BEFORE cases
        // leave it false from the reset. BEFORE needs a selected node, while the implicit forms
        // fall back to the caret's text node or, for implicitElement, to that text node's parent
        // element.
        switch (op) {
        case AFTER:
            after = true; // Fall thru...

        case BEFORE:
            if (node == null)
                return false;
            targetNode = node.getNode();
            break;

        case AFTER_IMPLICIT_NODE:
            after = true; // Fall thru...

        case BEFORE_IMPLICIT_NODE:
            if (node == null) {
                if (dot == null)
                    return false;
                targetNode = dot.getTextNode();
            } else
                targetNode = node.getNode();
            break;

        case AFTER_IMPLICIT_ELEMENT:
            after = true; // Fall thru...

        case BEFORE_IMPLICIT_ELEMENT:
            if (node == null) {
                if (dot == null)
                    return false;
                targetNode = dot.getTextNode().getParentElement();
            } else
                targetNode = node.getNode();
            break;
        }

        // The new node becomes a sibling of targetNode, so a target without a parent element, such
        // as the root, cannot be added to.
        Element parent = targetNode.getParentElement();
        if (parent == null)
            return false;

        String token = getOperand(parameter);
        if (token == null)
            return false;

        choice = FieldChoice.parse(token, null, true, true, parent);
        if (choice == null)
            return false;

        // The name passed to the find call is null for a text node, otherwise the explicit name or
        // the template's element name; a template for para, for example, gives para.
        Name name = null;
        if (choice.name != null)
            name = choice.name;
        else {
            if (choice.text)
                name = null;
            else
                name = choice.template.getElementName();
        }

        // fieldList is filled by the find call, and doExecute later searches it for the field that
        // matches the choice.
        ElementEditor ed = view.getElementEditor();
        if (after)
            target = ed.findInsertAfter(targetNode, name, fieldList);
        else
            target = ed.findInsertBefore(targetNode, name, fieldList);
        if (target == null)
            return false;

        // A template may restrict where it applies: the parent of the found insertion point must
        // match its parent XPath, or prepare fails.
        if (choice.template != null) {
            XPath xpath = choice.template.getParentXPath();
            if (xpath != null && !xpath.match(target.getParent()))
                return false;
        }

        return true;
    }

    // ---

    private static final Op getOperation(String parameter)
    {
        // The operation is everything before the first space, e.g. "after[implicitNode] para" gives
        // "after[implicitNode]". With no space the whole parameter is used, and getOperand then
        // returns null.
        int pos = parameter.indexOf(' ');
        String s = null;
        if (pos < 0)
            s = parameter;
        else
            s = parameter.substring(0, pos).trim();

        return ops.get(s);
    }

    private static final String getOperand(String parameter)
    {
        // The operand is all after the first space, e.g. "before para" gives "para"; a
        // trailing space gives null.
        int pos = parameter.indexOf(' ');
        if (pos < 0)
            return null;

        String s = parameter.substring(pos + 1).trim();
        if (s.length() == 0)
            s = null;

        return s;
    }

    /**
     * Maps each Op's keyword to its constant. The declaration comes before the static block, so
     * the map already exists when the block fills it.
     */
    private static final HashMap<String,Op> ops = new HashMap<String,Op>();

    static {
        for (Op op : Op.values())
            ops.put(op.toString(), op);
    }

    // ---

    private boolean after;
    private FieldChoice choice;
    private Node target;
    private ArrayList<Field> fieldList = new ArrayList<Field>();

    // ---

    public CommandResult doExecute(DocumentView view,
                                   String parameter,
                                   int x, int y)
    {
        ElementEditor ed = view.getElementEditor();

        Element parent = target.getParentElement();
        // Just in case...
        ed.editElement(parent);

        // A text node needs no field. For a name or a template, the field is looked up in the
        // fieldList that prepare filled for this same position.
        if (choice.name != null ||
            choice.template != null) {
            if (choice.name != null)
                choice.field = FieldUtil.findField(fieldList, choice.name);
            else {
                choice.field = FieldUtil.findField(
                                    fieldList, choice.template, parent);
            }

            if (choice.field == null) {
                // Should not happen
                throw new RuntimeException("cannot happen");
            }
        }

        // Insertion always happens before a node: for after, that node is the target's next
        // sibling, which is null when the target is the last child.
        Node beforeNode = (after ? target.getNextSibling() : target);

        // ---

        MarkManager mgr = view.getMarkManager();
        // The insertion, the new selection and the caret move all happen between beginMark and
        // endMark.
        mgr.beginMark();

        Node newNode;
        if (choice.name != null)
            newNode = ed.insert(beforeNode, choice.field, choice.name);
        else {
            if (choice.text) {
                newNode = new Text();
                ed.insert(beforeNode, newNode);
            } else {
                newNode = ed.insert(beforeNode, choice.field,
                                    choice.template);
            }
        }

        // The label comes from parsing parameter again, which prepare has already accepted.
        String label = getOperation(parameter).getLabel();
        view.describeUndo(label);

        mgr.set("SELECTED", newNode);
        view.moveDotInto(newNode);

        mgr.endMark();

        // State is cleared for the next prepare, as prepare also does on entry.
        after = false;
        choice = null;
        target = null;
        fieldList.clear();

        return CommandResult.DONE;
    }
}
