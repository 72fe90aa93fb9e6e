/*
 * Inserts a new element, text node or other field chosen from what an ElementEditor allows, at a
 * point worked out from the mark manager's dot and selection. prepare splits the parameter into an
 * operation word and an optional operand, then records either a text node and offset or a
 * reference child, and asks the editor whether insertion is possible there. The fields textNode,
 * textOffset, beforeChild, choice and list carry that state, so listFieldChoices and doExecute
 * depend on a successful prepare on the same view. doExecute performs the insertion, records a
 * replayable parameter and selects the new node, and resetCommand clears the shared state.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.validate.Field;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.Allow;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Inserts (creates) an element, processing instruction, entity reference, XML
 * comment, CDATA section, or simply a text node ("text|").
 */
public class Insert extends ChooseFieldCommand
{
    // The insertion operation (relative to dot and dot's text position):
    // "into" current element, "before" current element, etc.
    private enum Op
    {
        INTO, // insert into
        BEFORE, // insert before current object
        BEFORE_IMPLICIT_NODE, // insert before implicit node
        BEFORE_IMPLICIT_ELEMENT, // insert before implicit element
        AFTER, // insert after current object
        AFTER_IMPLICIT_NODE, // insert after implicit node
        AFTER_IMPLICIT_ELEMENT; // insert after implicit element

        /**
         * Each string is the exact word that must open the command parameter; the ops map and
         * makeParameter both use it, so changing one changes which commands are accepted and what
         * gets recorded.
         */
        public String toString()
        {
            switch (this)
            {
            case INTO:
                return "into";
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
            // The switch covers every constant, but javac still needs a return after a switch
            // statement.
            return "???";
        }

        /**
         * Implicit variants share the label of their plain operation; the label serves as the
         * title of the choice list and as the undo description.
         */
        public String getLabel()
        {
            switch (this)
            {
            case INTO:
                return Msg.msg("I.into");
            case BEFORE:
            case BEFORE_IMPLICIT_NODE:
            case BEFORE_IMPLICIT_ELEMENT:
                return Msg.msg("I.before");
            case AFTER:
            case AFTER_IMPLICIT_NODE:
            case AFTER_IMPLICIT_ELEMENT:
                return Msg.msg("I.after");
            }

            return "???";
        }
    }

    /**
     * Filled once in the static block, keyed by toString; getOperation returns null for any word
     * not in this map.
     */
    private static final HashMap<String, Op> ops = new HashMap<String, Op>();

    static
    {
        for (Op op : Op.values())
        {
            ops.put(op.toString(), op);
        }
    }

    // //////////////////////////////////////////////////////////////////////
    // Fields
    // //////////////////////////////////////////////////////////////////////

    // Text node and offset where to perform the insertion.
    private TextNode textNode;
    /**
     * -1 while no text position is set; it only has meaning when textNode is non-null.
     */
    private int textOffset;

    // Any other node (Text node or non-Text node) where to perform the
    // insertion.
    private Node beforeChild;

    // The chosen field.
    private FieldChoice choice;

    // Fields allowed at the insertion point.
    private ArrayList<Field> list;

    // ////////////////////////////////////////////////////////////////////////
    // Constructors
    // ////////////////////////////////////////////////////////////////////////

    public Insert()
    {
        // One list is reused across invocations; prepare and resetCommand clear it, and
        // editor.canInsert fills it with the allowed fields.
        list = new ArrayList<Field>();
    }

    // ////////////////////////////////////////////////////////////////////////
    // Overriden methods
    // ////////////////////////////////////////////////////////////////////////

    @Override
    public boolean prepare(DocumentView view, String parameter, int x,
            int y)
    {
        // Clears any state left by an earlier prepare, so a prepare that fails leaves no stale
        // insertion point behind.
        textNode = null;
        textOffset = -1;
        beforeChild = null;
        choice = null;
        list.clear();

        Op op = null;

        if (parameter != null)
        {
            op = getOperation(parameter);
        }

        if (op == null)
        {
            return false;
        }

        MarkManager markManager = view.getMarkManager();

        // The command is refused while a mark exists.
        if (markManager == null || markManager.getMark() != null)
        {
            return false;
        }

        NodeMark secondSelected = markManager.getSelected2();

        // INTO is refused when a second node is selected; the before/after operations instead pick
        // one of the two selected nodes through Paste.whichNode.
        if (secondSelected != null)
        {
            if (op == Op.INTO)
            {
                return false;
            }
        }

        // Now that we know that mark manager is in an appropriate state given
        // the operation, let's get all necessary arguments required for
        // executing this operation.

        NodeMark selected = markManager.getSelected();
        TextLocation dot = markManager.getDot();

        // Arguments for ElementEditor.

        Element parentElement = null;

        // Each case sets parentElement and either textNode with textOffset or beforeChild; the
        // non-null textNode later selects the text-position form of canInsert and insert.
        switch (op)
        {
        case INTO:
            // With nothing selected, insertion happens at the dot inside its text node, whose
            // parent element becomes the edited element.
            if (selected == null)
            {
                if (dot == null)
                {
                    return false;
                }

                textNode = dot.getTextNode();
                textOffset = dot.getOffset();
                parentElement = textNode.getParentElement();
            }
            else
            {
                Node node = selected.getNode();

                // For an empty element, textNode and beforeChild both stay null, so the
                // beforeChild form is later used with a null child.
                if (node.getType() == Node.Type.ELEMENT
                        && ((Element) node).hasNoChildren())
                {
                    // The selected node is an empty element: insert into it
                    // directly.
                    parentElement = (Element) node;
                }
                else
                {
                    if (dot == null)
                    {
                        return false;
                    }

                    textNode = dot.getTextNode();

                    // The dot must lie inside the selected node; otherwise prepare fails rather
                    // than inserting somewhere outside the selection.
                    if (!textNode.isDescendantOf(node))
                    {
                        return false;
                    }

                    textOffset = dot.getOffset();
                    parentElement = textNode.getParentElement();
                }
            }

            break;

        case BEFORE:
        case AFTER:
            if (selected == null)
            {
                return false;
            }

            // beforeChild is the chosen node itself for BEFORE and its next sibling for AFTER,
            // which is null when the node is the last child.
            Node node = Paste.whichNode(op == Op.BEFORE, selected, secondSelected);
            parentElement = node.getParentElement();

            // A node without a parent element, such as the root, cannot have siblings inserted
            // beside it.
            if (parentElement == null)
            {
                return false;
            }

            if (op == Op.BEFORE)
            {
                beforeChild = node;
            }
            else
            {
                beforeChild = node.getNextSibling();
            }

            break;

        // Without a selection, the dot's text node itself serves as the reference node.
        case BEFORE_IMPLICIT_NODE:
        case AFTER_IMPLICIT_NODE:
            if (selected == null)
            {
                if (dot == null)
                {
                    return false;
                }

                node = dot.getTextNode();
            }
            else
            {
                node = Paste.whichNode(op == Op.BEFORE_IMPLICIT_NODE, selected,
                        secondSelected);
            }

            parentElement = node.getParentElement();

            if (parentElement == null)
            {
                return false;
            }

            if (op == Op.BEFORE_IMPLICIT_NODE)
            {
                beforeChild = node;
            }
            else
            {
                beforeChild = node.getNextSibling();
            }

            break;

        // Without a selection, the reference is the element containing the dot's text node, so the
        // new node becomes its sibling.
        case BEFORE_IMPLICIT_ELEMENT:
        case AFTER_IMPLICIT_ELEMENT:
            Node element;

            if (selected == null)
            {
                if (dot == null)
                {
                    return false;
                }

                element = dot.getTextNode().getParentElement();
            }
            else
            {
                element = Paste.whichNode(
                        op == Op.BEFORE_IMPLICIT_ELEMENT, selected,
                        secondSelected);
            }

            parentElement = element.getParentElement();

            if (parentElement == null)
            {
                return false;
            }

            if (op == Op.BEFORE_IMPLICIT_ELEMENT)
            {
                beforeChild = element;
            }
            else
            {
                beforeChild = element.getNextSibling();
            }

            break;
        }

        // Once we have the arguments then we can ask ElementEditor whether this
        // operation is allowed or not.

        ElementEditor editor = view.getElementEditor();
        // This must precede the canInsert calls; later steps, including getEditedElement in
        // listFieldChoices, rely on the editor state set here.
        editor.editElement(parentElement);

        // For example, "into text|" gives the operand "text|", while a bare "into" gives null.
        String operand = getOperand(parameter);

        if (operand != null && !FieldChoice.canParse(operand))
        {
            // If the caller failed to pass a field, a field name, or
            // text| as the second operand then we are in command
            // recording mode. This command will later on be invoked
            // without an operand.
            operand = null;
        }

        // With no operand, only whether some insertion is possible is checked; the field is chosen
        // later from listFieldChoices.
        if (operand == null)
        {
            if (textNode != null)
            {
                return editor.canInsert(textNode, textOffset);
            }
            else
            {
                return editor.canInsert(beforeChild);
            }
        }
        else
        {
            Allow allow;

            if (textNode != null)
            {
                // canInsert also puts the allowed fields into list, and YES_INCLUDING_TEXT means a
                // plain text node may be offered too.
                allow = editor.canInsert(textNode, textOffset, list);
            }
            else
            {
                allow = editor.canInsert(beforeChild, list);
            }

            if (allow == Allow.NO)
            {
                return false;
            }

            // parse matches the operand against the allowed fields; a result of null, meaning the
            // operand names nothing allowed here, makes prepare fail.
            choice = FieldChoice.parse(operand, list,
                    allow == Allow.YES_INCLUDING_TEXT, true, parentElement);
            return choice != null;
        }
    }

    /**
     * Receives the whole parameter, not just its first word.
     */
    private static final Op getOperation(String command)
    {
        // Splits at the first space: "after[implicitElement] text|" gives op
        // "after[implicitElement]". A command with no space is all operation.
        int sp = command.indexOf(' ');
        String op;

        if (sp < 0)
        {
            op = command;
        }
        else
        {
            op = command.substring(0, sp).trim();
        }

        return ops.get(op);
    }

    private static final String getOperand(String command)
    {
        // Everything after the first space, trimmed: "before  x " gives "x", and an operand that
        // is blank after trimming becomes null.
        int sp = command.indexOf(' ');

        if (sp < 0)
        {
            return null;
        }

        String operand = command.substring(sp + 1).trim();

        if (operand.length() == 0)
        {
            operand = null;
        }

        return operand;
    }

    @Override
    protected FieldChoice getPreparedFieldChoice()
    {
        return choice;
    }

    @Override
    public FieldChoices listFieldChoices(DocumentView view, String parameter)
    {
        // Recomputes the allowed fields from the insertion point prepare stored, so prepare must
        // have succeeded first.
        ElementEditor editor = view.getElementEditor();

        Allow allow;

        if (textNode != null)
        {
            allow = editor.canInsert(textNode, textOffset, list);
        }
        else
        {
            allow = editor.canInsert(beforeChild, list);
        }

        // NO_FIELDS only supplies the array type for toArray.
        Field[] fields = list.toArray(ChooseFieldCommand.NO_FIELDS);
        Element editedElement = editor.getEditedElement();

        FieldChoice[] choices = FieldChoice.list(fields,
                allow == Allow.YES_INCLUDING_TEXT, true, true, editedElement);

        Op op = getOperation(parameter);

        // makeParameter with a null choice gives just the operation word, leaving the field to be
        // chosen from the returned list.
        return new FieldChoices(op.getLabel(), makeParameter(op, null),
                choices, editedElement);
    }

    @Override
    protected CommandResult doExecute(DocumentView view, String parameter,
            FieldChoice choice)
    {
        ElementEditor editor = view.getElementEditor();
        Op op = getOperation(parameter);
        Node node;

        MarkManager markManager = view.getMarkManager();
        // Mark changes up to endMark are bracketed by beginMark and endMark.
        markManager.beginMark(); // because we will likely remove "SELECTED2"

        // Three kinds of choice: a name inserts the field under that name, text inserts a new
        // empty Text node, and otherwise the field is inserted from its template.
        if (textNode != null)
        {
            if (choice.name != null)
            {
                node = editor.insert(textNode, textOffset, choice.field,
                        choice.name);
            }
            else if (choice.text)
            {
                node = new Text();
                editor.insert(textNode, textOffset, node);
            }
            else
            {
                node = editor.insert(textNode, textOffset, choice.field,
                        choice.template);
            }
        }
        else
        {
            if (choice.name != null)
            {
                node = editor.insert(beforeChild, choice.field, choice.name);
            }
            else if (choice.text)
            {
                node = new Text();
                editor.insert(beforeChild, node);
            }
            else
            {
                node = editor.insert(beforeChild, choice.field, choice.template);
            }
        }

        // The same label serves as the undo description and as the redo string in the result.
        String redo = op.getLabel();
        view.describeUndo(redo);

        // The recorded parameter is the operation word, a space and choice.format(), so replaying
        // it goes through prepare's operand branch.
        CommandResult result = CommandResult.success(null, makeParameter(op,
                choice), redo);

        // The old mark and second selection are dropped so the new node becomes the only
        // selection, and the dot moves into it.
        markManager.remove("MARK");
        markManager.remove("SELECTED2");
        markManager.set("SELECTED", node);
        view.moveDotInto(node);

        markManager.endMark();

        return result;
    }

    /**
     * Builds the inverse of getOperation and getOperand: the operation word, then a space and the
     * formatted choice when one is given.
     */
    private static final String makeParameter(Op op, FieldChoice choice)
    {
        StringBuilder buff = new StringBuilder();

        buff.append(op.toString());

        if (choice != null)
        {
            buff.append(' ');
            buff.append(choice.format());
        }

        return buff.toString();
    }

    @Override
    protected void resetCommand()
    {
        // Matches the reset at the start of prepare, leaving no insertion point or choice behind.
        textNode = null;
        textOffset = -1;
        beforeChild = null;
        choice = null;
        list.clear();
    }
}
