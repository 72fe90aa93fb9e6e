/*
 * Replaces either the selected node range or a node at a collapsed dot with a field the user
 * picks. prepare finds the range `child1`..`child2` from the marks and opens its parent in the
 * element editor. When the parameter names a field, prepare parses it into `choice`; otherwise
 * `choice` stays null and the field is picked later from `listFieldChoices`. `doExecute` then
 * receives a `FieldChoice`, replaces the range inside one `beginMark`/`endMark` batch, records the
 * undo label and selects the new node. `child1`, `child2`, `choice` and `list` carry state from
 * prepare to the later calls, so prepare must run first; `resetCommand` clears them.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.validate.Field;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.Allow;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

import java.util.ArrayList;

/**
 Replaces the selection by the field of your choice.
 <p>
 Parameters:
 <ul>
 <li>[implicitNode]|[implicitElement] [field-choice]
 </ul>
*/
public class Replace extends ChooseFieldCommand {
    /**
     * First and last nodes of the range to replace; both hold the same node when a single node is
     * targeted.
     */
    private Node child1;
    private Node child2;
    private FieldChoice choice;
    /**
     * Filled by `editor.canReplace` with the fields allowed as replacements; the list is reused
     * and cleared at each prepare and reset.
     */
    private ArrayList<Field> list;

    public Replace() {
        super();
        list = new ArrayList<Field>();
    }

    public boolean prepare(DocumentView view, String param, 
                           int x, int y) {
        // Clears state left by an earlier run, so a prepare that fails here leaves no stale nodes.
        child1 = null;
        child2 = null;
        choice = null;
        list.clear();

        MarkManager marks = view.getMarkManager();
        if (marks == null)
            return false;

	// A node selection takes precedence over the text cursor.
	NodeMark nmark = marks.getSelected();
	if (nmark == null) {
            // Selection = just one dot.

	    TextLocation dot = marks.getDot();
	    if (dot == null)
		return false;

            // A mark on another text node or at another offset means a text range is selected,
            // which this command rejects; only an absent mark or a mark equal to the dot passes.
            TextLocation mark = marks.getMark();
            if (mark != null &&
        	(mark.getTextNode() != dot.getTextNode() ||
        	 mark.getOffset() != dot.getOffset()))
                return false;

            // `[implicitNode]` targets the text node holding the dot and `[implicitElement]`
            // targets its parent element; without either prefix, a bare dot is not enough.
            if (isImplicitNode(param))
                child1 = child2 = dot.getTextNode();
            else if (isImplicitElement(param))
                child1 = child2 = dot.getTextNode().getParentElement();
            else
                return false;
        } else {
            // Node(s) selected.

            NodeMark nmark2 = marks.getSelected2();
            // With only SELECTED set, the range is that single node.
            if (nmark2 == null)
                nmark2 = nmark;

            child1 = nmark.getNode();
            child2 = nmark2.getNode();
        }

        // Replacement is done through the parent element, so a node with no parent element cannot
        // be replaced.
        Element parent = child1.getParentElement();
        if (parent == null)
            return false;

        ElementEditor editor = view.getElementEditor();
        // Makes `parent` the edited element, so `canReplace`, `replace` and the later
        // `getEditedElement` in `listFieldChoices` all work on it.
        editor.editElement(parent);

        String sfield = null;
        if (param != null) {
            sfield = getOperand(param);

            // An operand that `FieldChoice` cannot parse is treated as absent, so the user gets to
            // choose instead of the command failing.
            if (sfield != null && !FieldChoice.canParse(sfield))
                sfield = null;
        }

        if (sfield == null) {
            // Choose field later.
            return editor.canReplace(child1, child2);
        } else {
            Allow allow = editor.canReplace(child1, child2, list);
            if (allow == Allow.NO)
                return false;

            // Text is offered as a choice only when the editor answered `YES_INCLUDING_TEXT`; a
            // null result, for example a field not in `list`, fails prepare.
            choice = FieldChoice.parse(sfield, list, 
                                       allow == Allow.YES_INCLUDING_TEXT,
                                       true, parent);

            return choice != null;
        }
    }

    private static final boolean isImplicitNode(String param) {
        return (param != null && 
                param.startsWith("[implicitNode]"));
    }

    private static final boolean isImplicitElement(String param) {
        return (param != null && 
                param.startsWith("[implicitElement]"));
    }

    // Returns null if there is no operand after the last ']'.
    //
    private static final String getOperand(String param) {
        // Takes whatever follows the last ']'. For example, "[implicitElement] para" has ']' at
        // index 16, so the operand is " para", trimmed to "para". A parameter with no ']' is used
        // whole, and "[implicitNode]" alone yields an empty string and so null.
        int index = param.lastIndexOf(']');
        String sfield = (index < 0) ? param : param.substring(index + 1);

        sfield = sfield.trim();
        if (sfield.length() == 0)
            sfield = null;

        return sfield;
    }

    /**
     * Returns the choice parsed during prepare, or null when the field is still to be chosen.
     */
    protected FieldChoice getPreparedFieldChoice() {
        return choice;
    }

    public FieldChoices listFieldChoices(DocumentView view, String param) {
        ElementEditor editor = view.getElementEditor();
        // Queries the editor again with `list` because prepare leaves `list` empty when no field
        // was given.
        Allow allow = editor.canReplace(child1, child2, list);
        if (allow == Allow.NO)
            return null;
        
        Field[] fields = list.toArray(NO_FIELDS);
        Element parent = editor.getEditedElement();
        FieldChoice[] choices = 
            FieldChoice.list(fields, 
                             allow == Allow.YES_INCLUDING_TEXT, 
                             true, true, parent);
        // The parameter keeps only the implicit prefix, since the field is not chosen yet.
        return new FieldChoices(Msg.msg("R.replace"), 
                                makeParameter(param, null),
                                choices, parent);
    }

    protected CommandResult doExecute(DocumentView view, String param, 
                                      FieldChoice choice) {
        ElementEditor editor = view.getElementEditor();

        MarkManager marks = view.getMarkManager();
        // Groups all the mark changes below into one batch, closed by `endMark`.
        marks.beginMark();

        Node node;
        // Three kinds of choice: a named field, a new empty text node, or a field built from the
        // choice's template.
        if (choice.name != null)
            node = editor.replace(child1, child2, choice.field, choice.name);
        else if (choice.text) {
            node = new Text();
            editor.replace(child1, child2, node);
        } else
            node = editor.replace(child1, child2, 
                                  choice.field, choice.template);

        String undo = Msg.msg("R.replace");
        view.describeUndo(undo);

        // The result's parameter holds the original prefix plus the formatted choice.
        CommandResult result = 
            CommandResult.success(null, makeParameter(param, choice), undo);

        // Selects the new node at the expense of preserving SELECTED2.
        marks.remove("SELECTED2");
        // With SELECTED2 and MARK removed, SELECTED alone marks the single new node.
        marks.remove("MARK");
        marks.set("SELECTED", node);

        // Moves the text cursor into the new node.
        view.moveDotInto(node);

        marks.endMark();

        return result;
    }

    private static final String makeParameter(String initialParam, 
                                              FieldChoice choice) {
        StringBuilder sb = new StringBuilder();
        // For example, "[implicitNode]" plus a choice gives "[implicitNode] " followed by
        // `choice.format()`. Without a prefix the result starts with the space, and with a null
        // choice it is the prefix alone.
        if (isImplicitElement(initialParam))
            sb.append("[implicitElement]");
        else if (isImplicitNode(initialParam))
            sb.append("[implicitNode]");

        if (choice != null) {
            sb.append(' ');
            sb.append(choice.format());
        }

        return sb.toString();
    }           

    protected void resetCommand() {
        // Same reset as at the start of prepare, dropping the node references held between calls.
        child1 = null;
        child2 = null;
        choice = null;
        list.clear();
    }
}
