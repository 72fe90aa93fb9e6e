/*
 * Converts or wraps selected content into an element chosen from a field list, or turns it into
 * text. prepare works out the target from the marks: a node selection (SELECTED, optionally up to
 * SELECTED2), a text range between mark and dot, or, when the parameter carries "[implicitNode]"
 * or "[implicitElement]", the caret's text node or its element. It then asks the text or element
 * editor whether the operation is possible and collects the allowed fields in list. When the
 * parameter carries an operand, it parses that operand into choice. listFieldChoices offers the
 * choices, and doExecute applies one and selects the resulting node. The target fields set by
 * prepare are read by the later methods.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.validate.Field;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.Allow;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextEditor;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

import java.util.ArrayList;

public class Convert extends ChooseFieldCommand {
    public Convert() {
        this(false);
    }

    protected Convert(boolean wrap)
    {
        // When wrap is true, a single selected element is wrapped instead of converted, and labels
        // read "wrap".
        this.wrap = wrap;
    }

    // Preparation --------------------------------------------------------

    public boolean prepare(DocumentView view, String parameter, int x, int y)
    {
        // State from an earlier call is cleared first, since any later step can return false.
        beginLocation = null;
        endLocation = null;
        child1 = null;
        child2 = null;
        choice = null;

        list.clear();

        MarkManager markManager = view.getMarkManager();
        if (markManager == null) {
            return false;
        }

        NodeMark sel1 = markManager.getSelected();

        if (sel1 != null) {
            NodeMark sel2 = markManager.getSelected2();
            // A single node selection becomes a one-node range.
            if (sel2 == null) {
                sel2 = sel1;
            }

            child1 = sel1.getNode();
            child2 = sel2.getNode();
        } else {
            TextLocation dot = markManager.getDot();
            if (dot == null) {
                return false;
            }

            TextLocation mark = markManager.getMark();

            // A mark differing from the dot in node or offset defines a text range, with mark as
            // begin and dot as end as they stand.
            if (mark != null &&
                (mark.getTextNode() != dot.getTextNode() ||
                 mark.getOffset() != dot.getOffset())) {
                beginLocation = mark;
                endLocation = dot;
            } else if (isImplicitNode(parameter)) {
                TextNode text = dot.getTextNode();

                child1 = text;
                child2 = text;
            } else if (isImplicitElement(parameter)) {
                Element elem = dot.getTextNode().getParentElement();

                child1 = elem;
                child2 = elem;
            } else {
                return false;
            }
        }

        Element parent = (beginLocation != null) ?
            beginLocation.getTextNode().getParentElement() :
            child1.getParentElement();

        // A target without a parent element, such as the root element, cannot be converted.
        if (parent == null) {
            return false;
        }

        String userInput = null;

        if (parameter != null) {
            userInput = getOperand(parameter);

            // An operand that FieldChoice cannot parse is dropped, and the parameter is treated as
            // carrying no input.
            if (userInput != null &&
                !FieldChoice.canParse(userInput)) {
                userInput = null;
            }
        }

        // Passing a null list only asks whether conversion is possible; the choice is left for
        // later.
        if (userInput == null) {
            // User isn't going to enter anything => why compute list?!

            return canConvert(view, null) != Allow.NO;
        }

        Allow allow = canConvert(view, list);
        if (allow == Allow.NO) {
            return false;
        }

        choice = FieldChoice.parse(userInput, list,
                                   allow == Allow.YES_INCLUDING_TEXT,
                                   true,
                                   parent);
        // prepare fails when the operand matches no allowed field, since parse then returns null.
        return (choice != null);
    }

    // ["]... [implicitNode] ...["]
    private static final boolean isImplicitNode(String paramspec)
    {
        return (paramspec != null &&
                paramspec.indexOf("[implicitNode]") >= 0);
    }

    // ["]... [implicitElement] ...["]
    private static final boolean isImplicitElement(String paramspec)
    {
        return (paramspec != null &&
                paramspec.indexOf("[implicitElement]") >= 0);
    }

    /**
     * Returns the trimmed text after the last ']', or the whole trimmed string when there is none,
     * and null when that is empty. For example "[implicitNode]  b " gives "b". paramspec must not
     * be null.
     */
    private static final String getOperand(String paramspec)
    {
        String operand;
        int i = paramspec.lastIndexOf(']');

        if (i < 0) { // no optional prefix
            operand = paramspec;
        } else {
            operand = paramspec.substring(i + 1);
        }

        operand = operand.trim();
        if (operand.length() == 0) {
            operand = null;
        }

        return operand;
    }

    /**
     * A text range is judged by the text editor. Otherwise the element editor is pointed at the
     * parent and asked about converting a single element (without wrap) or about wrapping child1
     * to child2. Converting to text then overrides both answers. list may be null and is passed on
     * unchanged.
     */
    private Allow canConvert(DocumentView view, ArrayList<Field> list)
    {
        Allow allow;

        if (beginLocation != null) {
            allow = view.getTextEditor().
                canConvert(beginLocation.getTextNode(),
                           beginLocation.getOffset(),
                           endLocation.getTextNode(),
                           endLocation.getOffset(),
                           list);
        } else {
            Element parent = child1.getParentElement();

            ElementEditor elementEditor = view.getElementEditor();
            elementEditor.editElement(parent);

            boolean canWrapOrConvert;

            if (child1 == child2 &&
                child1 instanceof Element && !wrap) {
                canWrapOrConvert =
                    elementEditor.canConvert((Element) child1, list);
            } else {
                canWrapOrConvert =
                    elementEditor.canWrap(child1, child2, list);
            }

            // Converting to text takes precedence when the element editor
            // allows it.

            if (elementEditor.canConvertToText(child1, child2)) {
                allow = Allow.YES_INCLUDING_TEXT;
            } else if (canWrapOrConvert) {
                allow = Allow.YES;
            } else {
                allow = Allow.NO;
            }
        }

        return allow;
    }

    // Field choices ------------------------------------------------------

    protected FieldChoice getPreparedFieldChoice()
    {
        return choice;
    }

    public FieldChoices listFieldChoices(DocumentView view, String parameter)
    {
        // Relies on the target fields set by prepare; beginLocation or child1 must be non-null.
        Allow allow = canConvert(view, list);

        Field[] fields = list.toArray(NO_FIELDS);

        Element parent = (beginLocation != null) ?
            beginLocation.getTextNode().getParentElement() :
            child1.getParentElement();

        FieldChoice[] choices =
            FieldChoice.list(fields, allow == Allow.YES_INCLUDING_TEXT,
                             true, true, parent);

        // The parameter keeps only the implicit marker, because no choice is made yet.
        return new FieldChoices((wrap ? Msg.msg("C.wrap") : Msg.msg("C.convert")),
                                makeParameter(parameter, null),
                                choices,
                                parent);
    }

    /**
     * Runs the same branches as canConvert. choice.text turns content into text, a non-null name
     * creates the element by name, and otherwise the field's template is used. Mark updates are
     * grouped between beginMark and endMark.
     */
    protected CommandResult doExecute(DocumentView view,
                                      String parameter,
                                      FieldChoice choice)
    {
        MarkManager markManager = view.getMarkManager();
        markManager.beginMark();

        Node newNode = null;

        if (beginLocation != null) {
            TextEditor textEditor = view.getTextEditor();

            if (choice.text) {
                newNode = textEditor.
                    convertToText(beginLocation, endLocation);
            } else if (choice.name != null) {
                newNode = textEditor.
                    convert(beginLocation, endLocation,
                            choice.field, choice.name);
            } else {
                newNode = textEditor.
                    convert(beginLocation, endLocation,
                            choice.field, choice.template);
            }
        } else {
            ElementEditor elementEditor = view.getElementEditor();

            if (choice.text) {
                newNode = elementEditor.
                    convertToText(child1, child2);
            } else if (child1 == child2 && child1 instanceof Element && !wrap) {
                if (choice.name != null) {
                    newNode = elementEditor.
                        convert((Element) child1, choice.field, choice.name);
                } else {
                    newNode = elementEditor.
                        convert((Element) child1, choice.field, choice.template);
                }
            } else {
                if (choice.name != null) {
                    newNode = elementEditor.
                        wrap(child1, child2, choice.field, choice.name);
                } else {
                    newNode = elementEditor.
                        wrap(child1, child2, choice.field, choice.template);
                }
            }
        }

        String undoLabel = wrap ?  Msg.msg("C.wrap") : Msg.msg("C.convert");
        view.describeUndo(undoLabel);

        // The result parameter records the chosen field through makeParameter, for example
        // "[implicitElement] " followed by choice.format().
        CommandResult result =
            CommandResult.success(null, makeParameter(parameter, choice),
                                  undoLabel);

        markManager.remove("MARK");
        markManager.remove("SELECTED2");

        // A returned node that is not attached to a document is treated as no node, so SELECTED is
        // removed instead of pointing at it.
        if (newNode != null && newNode.getDocument() == null) {
            newNode = null;
        }

        if (newNode == null) {
            markManager.remove("SELECTED");
        } else {
            markManager.set("SELECTED", newNode);

            view.ensureDotIsInside(newNode);
        }

        markManager.endMark();

        return result;
    }

    /**
     * Here "[implicitElement]" takes precedence over "[implicitNode]", the reverse of prepare's
     * order. With no marker and no choice the result is an empty string.
     */
    private static final String makeParameter(String originalParameter,
                                              FieldChoice choice)
    {
        StringBuilder param = new StringBuilder();

        if (isImplicitElement(originalParameter)) {
            param.append("[implicitElement]");
        } else if (isImplicitNode(originalParameter)) {
            param.append("[implicitNode]");
        }

        if (choice != null) {
            param.append(' ');
            param.append(choice.format());
        }

        return param.toString();
    }

    private final boolean wrap;
    private TextLocation beginLocation;
    private TextLocation endLocation;
    private Node child1;
    private Node child2;
    private FieldChoice choice;
    private ArrayList<Field> list = new ArrayList<Field>();

    /**
     * Clears the same state prepare resets, including the collected fields.
     */
    protected void resetCommand()
    {
        beginLocation = null;
        endLocation = null;
        child1 = null;
        child2 = null;
        choice = null;
        list.clear();
    }
}
