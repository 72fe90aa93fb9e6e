/*
 * Turns an argument string into a single attribute value for one element and reports it as the
 * command result. The flow is prepare (via doPrepare), then doExecute. doPrepare resets and fills
 * the shared fields simplePrompt, autoValue, attributeName and attributeValue, and loads the
 * target element into the view's ElementEditor. doExecute then reads those fields through
 * getAttributeValue, which either computes the value or opens a dialog in selectAttributeValue, so
 * prepare must run first on the same instance. makeRepeatParameter rebuilds an argument string
 * from the same fields, and the three PossiblyPastedText methods find or replace the trailing
 * value word of such a string.
 */
package com.obdelio.xmledit.cmd.attribute;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.PromptDialog;
import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.DataType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.MacroRecorder;

import java.awt.Component;

/**
Commands with name "EditAttribute".
*/
public class EditAttribute extends CommandBase 
    implements MacroRecorder.Paste
{
    /**
    Equivalent to <code>EditAttribute(false)</code>.
    */
    public EditAttribute()
    {
        this(false);
    }

    /**
     * Forwards removePromptArguments to CommandBase together with a fixed true; the public
     * constructor passes false.
     */
    protected EditAttribute(boolean removePromptArguments)
    {
        super(removePromptArguments, true);
    }

    /**
     * Succeeds only when doPrepare found an element, the editor accepts attributeName as an
     * attribute, and the element can be edited.
     */
    @Override
    public boolean prepare(DocumentView docView, 
        String arguments, int x, int y)
    {
        ElementEditor elementEditor = doPrepare(docView, arguments);

        if (elementEditor == null)
            return false;

        return (elementEditor.isAttribute(attributeName) &&
            elementEditor.canEditElement());
    }

    /**
     * Returns null on any syntax or selection error. The fields are cleared first so a failed
     * parse never keeps values from an earlier run. Example: "[implicitElement] [id] xml:id" sets
     * implicitElement, autoValue ID and attributeName xml:id, and leaves nword at 3, equal to the
     * word count, so no value is read.
     */
    protected ElementEditor doPrepare(DocumentView docView, 
        String arguments)
    {
        simplePrompt = false;
        autoValue = AutoValue.NONE;
        attributeName = null;
        attributeValue = null;

        MarkManager markManager = docView.getMarkManager();

        if (markManager == null)
            return null;

        if (arguments == null)
            return null;

        // Five words is the most the grammar allows: three keyword slots plus name and value.
        String words[] = StringUtil.splitArguments(arguments);

        // [implicitElement] [empty]|[dummy]|[default]|[id]
        // [simplePrompt]|[normalDialog]
        // attributeName ?value?

        if (words.length < 1 || words.length > 5)
            return null;

        Node node;
        int nword = 0;
        boolean implicitElement = false;

        if ("[implicitElement]".equals(words[nword]))
        {  
            implicitElement = true;
            nword++;
        }

        // An argument string made only of keywords has no attribute name left, so it is rejected
        // here and at the two later checks.
        if (nword == words.length)
            return null;

        if ("[empty]".equals(words[nword]))
        {
            autoValue = AutoValue.EMPTY;
            nword++;
        }
        else
        if ("[dummy]".equals(words[nword]))
        {
            autoValue = AutoValue.DUMMY;
            nword++;
        }
        else
        if ("[default]".equals(words[nword]))
        {
            autoValue = AutoValue.DEFAULT;
            nword++;
        }
        else
        if ("[id]".equals(words[nword]))
        {
            autoValue = AutoValue.ID;
            nword++;
        }

        if (nword == words.length)
            return null;

        if ("[simplePrompt]".equals(words[nword]))
        {
            simplePrompt = true;
            nword++;
        }
        else
        if ("[normalDialog]".equals(words[nword]))
        {
            simplePrompt = false;
            nword++;
        }

        if (nword == words.length)
            return null;

        attributeName = Name.fromString(words[nword++]);

        if (attributeName == null)
            return null;

        // Exactly one word after the name is the explicit value; two or more words are rejected.
        if (nword == words.length -1)
            attributeValue = words[nword]; // Optional
        else
        if (nword != words.length) 
            return null;

        // An explicit value cannot be combined with an automatic one, so "[empty] lang fr" is
        // rejected.
        if (attributeValue != null && autoValue != AutoValue.NONE)
            return null;

        // A node selection takes priority over the caret, but a selection that also has a second
        // mark (getSelected2) is refused.
        NodeMark selected = markManager.getSelected();

        if (selected != null)
        {
            if (markManager.getSelected2() != null)
                return null;

            node = selected.getNode();
        }
        else
        {
            TextLocation dot = markManager.getDot();

            if (dot == null)
                return null;

            TextLocation mark = markManager.getMark();

            // Without a node selection, the caret must be collapsed: either there is no mark, or
            // the mark sits on the same text node at the same offset as the dot.
            if (mark != null && 
                (mark.getTextNode() != dot.getTextNode() ||
                 mark.getOffset() != dot.getOffset()))
                return null;

            // Targeting from the caret is allowed only with [implicitElement]. It uses the element
            // that contains the caret's text node.
            if (!implicitElement)
                return null;

            node = dot.getTextNode().getParentElement();
        }

        // A selected node that is not an element is rejected.
        if (node.getType() != Node.Type.ELEMENT)
            return null;

        ElementEditor elementEditor = docView.getElementEditor();
        // getAttributeValue and selectAttributeValue later read this element back through
        // getEditedElement.
        elementEditor.editElement((Element) node);
        return elementEditor;
    }

    /**
     * A null value means no value was obtained. The result is STOPPED when there is no dialog
     * parent and CANCELED when a dialog could have been shown.
     */
    @Override
    public CommandResult doExecute(DocumentView docView, 
        String arguments, int x, int y)
    {
        Component dialogParent = docView.getDialogParent();
        boolean dialogUsed[] = new boolean[1];

        attributeValue = getAttributeValue(docView, dialogUsed);

        if (attributeValue == null)
        {
            return (dialogParent == null)? 
                CommandResult.STOPPED : CommandResult.CANCELED;
        }

        return CommandResult.done(attributeValue);
    }

    /**
    A dialog may be opened. dialogUsed[0] is set to true when the value
    is not computed automatically.
    */
    protected String getAttributeValue(DocumentView docView, boolean[] dialogUsed)
    {
        // Each branch also stores the value in the attributeValue field, so makeRepeatParameter
        // can write it out after execution.
        switch (autoValue)
        {
        case EMPTY:
            dialogUsed[0] = false;
            attributeValue = "";
            break;

        case DUMMY:
            dialogUsed[0] = false;
            attributeValue = "???";
            break;

        // Uses the declared default for this element's attribute and falls back to the same
        // placeholder as [dummy] when none is declared.
        case DEFAULT:
            {
                dialogUsed[0] = false;

                Element element =
                    docView.getElementEditor().getEditedElement();

                attributeValue = DocumentTypeUtil.getDefaultValue(
                    element, attributeName);

                if (attributeValue == null)
                    attributeValue = "???";
            }
            break;

        case ID:
            dialogUsed[0] = false;

            attributeValue = DocumentTypeUtil.generateUniqueId();
            break;

        // With NONE, a value given in the arguments is kept and no dialog opens; only a missing
        // value leads to a prompt.
        default:
            dialogUsed[0] = true;

            if (attributeValue == null)
                attributeValue = selectAttributeValue(docView, false);
        }

        return attributeValue;
    }

    /**
     * Returns null when there is no dialog parent. The dialog starts from the attribute's current
     * value. A plain PromptDialog is used for [simplePrompt], for an undeclared data type, or when
     * SetAttribute.canSet refuses; otherwise the type-aware SetAttribute.set dialog is used.
     */
    protected String selectAttributeValue(DocumentView docView,
        boolean updateAttribute)
    {
        Component dialogParent = docView.getDialogParent();

        if (dialogParent == null)
            return null;

        Element element = docView.getElementEditor().getEditedElement();

        DataType dataType = DocumentTypeUtil.getAttributeDataType(
            element, attributeName);

        String initialValue = DocumentTypeUtil.getElementAttribute(
            element, attributeName, null);

        if (simplePrompt ||
            dataType == null ||
            !SetAttribute.canSet(element, attributeName, dataType))
        {
            PromptDialog dialog = new PromptDialog(dialogParent);

            String message = prompt(element, attributeName);

            return dialog.getValue(
                DialogUtil.dialogTitle(message), message, 
                initialValue, element.getBaseURL(), true);
        }
        else
        {
            return SetAttribute.set(
                element, attributeName, initialValue, 
                dataType, dialogParent);
        }
    } 

    /**
     * The prompt text comes from message key "PA.message", filled with the attribute name
     * formatted relative to the element.
     */
    public static final String prompt(Element element, Name attributeName)
    {
        return Msg.msg("PA.message", 
            attributeName.format(true, element));
    }
 
    /**
     * [implicitElement] is carried over only when the original parameter contained it.
     * [normalDialog] is never written, because it matches the default. A value is written only for
     * NONE, and always inside double quotes: when quoteArgument adds none, they are added here.
     * Example: DUMMY with name lang gives "[dummy] lang".
     */
    @Override
    protected String makeRepeatParameter(String parameter)
    {
        StringBuilder buffer = new StringBuilder();

        if (parameter != null && 
            parameter.indexOf("[implicitElement]") >= 0)
            buffer.append("[implicitElement] ");

        switch (autoValue)
        {
        case EMPTY:
            buffer.append("[empty] ");
            break;

        case DUMMY:
            buffer.append("[dummy] ");
            break;

        case DEFAULT:
            buffer.append("[default] ");
            break;

        case ID:
            buffer.append("[id] ");
            break;
        }

        if (simplePrompt)
            buffer.append("[simplePrompt] ");

        buffer.append(attributeName.toString());

        if (autoValue == AutoValue.NONE)
        {
            buffer.append(' ');

            String quoted = StringUtil.quoteArgument(attributeValue);

            if (!quoted.startsWith("\""))
            {
                buffer.append('"');
                buffer.append(quoted);
                buffer.append('"');
            }
            else
            {
                buffer.append(quoted);
            }
        }

        return buffer.toString();
    }

    /**
     * The value is the last word of a parameter that splitPossiblyPastedText accepts.
     */
    public String getPossiblyPastedText(String parameter)
    {
        String words[] = splitPossiblyPastedText(parameter);

        if (words == null)
            return null;

        return words[words.length-1]; // Attribute value
    }

    /**
     * Accepts only leading words starting with "[" followed by exactly a name and a value.
     * "[simplePrompt] title x" gives i=1 and 1+2=3, so it is accepted. "[id] xml:id" gives i=1,
     * and 3≠2, so auto-valued commands return null.
     */
    public String[] splitPossiblyPastedText(String parameter)
    {
        if (parameter == null)
            return null;

        String words[] = StringUtil.splitArguments(parameter);
        int length = words.length;

        if (length < 1 || length > 5)
            return null;

        int i;

        for (i = 0; i < length; ++i)
            if (!words[i].startsWith("["))
                break;

        if ( i + 2 != length) // Attribute name and value
            return null;

        return words;
    }

    /**
     * Rejoins every word except the value with single spaces, then appends the new text quoted the
     * same way as makeRepeatParameter.
     */
    public String setPossiblyPastedText(String parameter, String text)
    {
        String words[] = splitPossiblyPastedText(parameter);

        if (words == null)
            return null;

        StringBuilder buffer = new StringBuilder();

        int lastIndex = words.length-1; // Attribute value

        for (int i = 0; i < lastIndex; ++i)
        {
            if (i > 0)
                buffer.append(' ');

            buffer.append(words[i]);
        }

        // Attribute value
            buffer.append(' ');

            String quoted = StringUtil.quoteArgument(text);

            if (!quoted.startsWith("\""))
            {
                buffer.append('"');
                buffer.append(quoted);
                buffer.append('"');
            }
            else
            {
                buffer.append(quoted);
            }

        return buffer.toString();
    }

    // Attributes

    protected boolean simplePrompt;

    /**
     * NONE means the value comes from the arguments or a dialog; each other constant matches one
     * bracketed keyword.
     */
    protected enum AutoValue 
    {
        NONE, EMPTY, DUMMY, DEFAULT, ID
    };

    protected AutoValue autoValue;

    /**
     * Set by Name.fromString in doPrepare. It is non-null after a successful prepare, and
     * makeRepeatParameter dereferences it.
     */
    protected Name attributeName;

    protected String attributeValue; // null when it must be prompted
}
