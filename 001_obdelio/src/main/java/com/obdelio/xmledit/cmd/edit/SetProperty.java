/*
 * Sets, removes or reads one property on a node chosen from the parameter and the marks. prepare
 * scans the bracketed options, then reads a property name and an optional value, then resolves the
 * target: the document node, the single selected node, or the dot's text node or its parent
 * element. It leaves `targetNode`, `propName`, `propValue` and `rebuildView` for `doExecute`. A
 * null `propValue` means query, the `REMOVE_PROPERTY` constant means remove, and any other string
 * is stored as the new value.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

/**
   Sets, removes or queries a property of the document node or of the
   selected node.

   <p>Parameters:
   <ul>
   <li>[document]|[implicitNode]|[implicitElement] [remove] [rebuildView]
   name [value]
   </ul>

   <p>When no value is specified (and [remove] is absent), the current
   value of the property is returned.
*/
public final class SetProperty extends CommandBase {
    private Node targetNode;
    private Name propName;
    private Object propValue;
    private boolean rebuildView;

    public SetProperty() {
        super(false, true);
    }
    
    public boolean prepare(DocumentView view, String param, int x, int y) {
        // Cleared first, so a failed prepare leaves no target from a previous run.
        targetNode = null;

        if (param == null)
            return false;

        boolean document = false;
        boolean implicitElement = false;
        boolean implicitNode = false;
        propValue = null;
        rebuildView = false;

        int index1 = -1;
        // Each ']' is checked against the keyword that ends just before it; the opening '[' is not
        // checked. For "[remove] color", ']' is at 7 and "remove" matches from offset 1.
        // `regionMatches` returns false for a negative offset, so a ']' near the start cannot
        // throw.
        int index2 = param.indexOf(']', index1 + 1);

        while (index2 >= 0) {
            if ("document".regionMatches(0, param, 
                                         index2 -8/*document*/, 8)) {
                document = true;
            } else if ("implicitElement".regionMatches(0, param, 
                                                       index2 - 15/*implicitElement*/, 15)) {
                implicitElement = true;
            } else if ("implicitNode".regionMatches(0, param, 
                                                    index2 - 12/*implicitNode*/, 12)) {
                implicitNode = true;
            } else if ("remove".regionMatches(0, param, 
                                              index2 - 6/*remove*/, 6)) {
                propValue = REMOVE_PROPERTY;
            } else if ("rebuildView".regionMatches(0, param, 
                                                   index2 - 11/*rebuildView*/, 11)) {
                rebuildView = true;
            }

            // After the loop, `index1` is the position of the last ']', or -1 when there is none.
            index1 = index2;
            index2 = param.indexOf(']', index1 + 1);
        }

        // Parse "name [value]"
        
        index1 += 1;
        int length = param.length();

        while (index1 < length &&
               Character.isWhitespace(param.charAt(index1)))
            ++index1;

        // The first space ends the name, and the trimmed rest is the value, which may hold spaces.
        // For example, "[implicitNode] title Hello world" gives the name "title" and the value
        // "Hello world".
        index2 = param.indexOf(' ', index1);

        if (index2 < 0) {
            propName = Name.fromString(param.substring(index1));

            // When [remove] is present it wins, and any value typed after the name is ignored.
            if (propValue != REMOVE_PROPERTY)
                propValue = null;
        } else {
            propName = Name.fromString(param.substring(index1, index2));

            if (propValue != REMOVE_PROPERTY)
                propValue = param.substring(index2 + 1).trim();
        }

        // A null name from `Name.fromString` fails the command.
        if (propName == null)
            return false;

        if (document) {
            Document doc = view.getDocument();
            if (doc == null)
                return false;
            targetNode = doc;
        } else {
            MarkManager marks = view.getMarkManager();
            if (marks == null)
                return false;
            
            NodeMark nmark = marks.getSelected();
            if (nmark != null) {
                NodeMark nmark2 = marks.getSelected2();
                // A second selected node that differs from the first means a multi-node selection,
                // which has no single target.
                if (nmark2 != null && nmark2.getNode() != nmark.getNode())
                    return false;

                targetNode = nmark.getNode();
            } else {
                TextLocation dot = marks.getDot();
                if (dot == null)
                    return false;

                TextLocation mark = marks.getMark();
                // Only a collapsed dot is accepted: a mark at a different node or offset means a
                // text range is selected.
                if (mark != null  &&
                    (mark.getTextNode() != dot.getTextNode() ||
                     mark.getOffset() != dot.getOffset()))
                    return false;

                // A text node with no parent element leaves `targetNode` null, which the check
                // below rejects.
                if (implicitElement)
                    targetNode = dot.getTextNode().getParentElement();
                else if (implicitNode)
                    targetNode = dot.getTextNode();
                else
                    return false;
            }
        }

        if (targetNode == null)
            return false;

        // Setting a value is always allowed, but query and remove need the property to already
        // exist on the node.
        return ((propValue != null && propValue != REMOVE_PROPERTY) ||
                targetNode.hasProperty(propName));
    }

    public CommandResult doExecute(DocumentView view, String param, 
                                   int x, int y) {
        // The query result is written into `propValue`.
        if (propValue == null) {
            // Query mode: returns the current value of the property.

            propValue = targetNode.getProperty(propName);
            if (propValue == null)
                return CommandResult.FAILED;

            // Returns the value's string form.
            return CommandResult.done(propValue.toString());
        } else {
            if (propValue == REMOVE_PROPERTY)
                targetNode.removeProperty(propName);
            else
                targetNode.putProperty(propName, propValue);

            if (rebuildView) {
                Document doc = view.getDocument();
                // The document node is not rebuilt itself; its root element is rebuilt instead.
                if (targetNode == doc)
                    view.rebuildView(doc.getRootElement());
                else
                    view.rebuildView(targetNode);
            }

            // Lets context listeners react to the changed property.
            view.getMarkManager().notifyContextChangeListeners();

            return CommandResult.DONE;
        }
    }

    /**
     * Sentinel compared with `==` and `!=`, so only this exact object means remove. A typed value
     * comes from `substring`, which returns a new string here.
     */
    private static final String REMOVE_PROPERTY = "REMOVE_PROPERTY";
}
