/*
 * Opens a dialog for editing every attribute of one element, or describes those attributes as text
 * when no dialog can be shown. prepare picks the element and stores it in a field, which doExecute
 * then uses. With a dialog parent, doExecute shows an EditAttributesDialog around an
 * AttributeEditor that is created once and reused. Without one, stoppedValue returns one line per
 * attribute, with semicolon-separated fields escaped by escapeField, as the STOPPED result. The
 * element field is cleared only on that stopped path.
 */
package com.obdelio.xmledit.cmd.attribute;

import com.obdelio.guiutil.AutoCompletion;
import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.validate.AnyAttributeType;
import com.obdelio.xml.validate.AttributeType;
import com.obdelio.xml.validate.Data;
import com.obdelio.xml.validate.DataType;
import com.obdelio.xml.wxs.datatype.Base64BinaryType;
import com.obdelio.xml.wxs.datatype.HexBinaryType;
import com.obdelio.xml.wxs.datatype.IDREFSType;
import com.obdelio.xml.wxs.datatype.IDREFType;
import com.obdelio.xml.wxs.datatype.IDType;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;

/**
Command EditAttributes.
*/
public final class EditAttributes extends CommandBase
{
    public EditAttributes()
    {
        super(false, true);
    }

    public boolean prepare(DocumentView docView,
        String arguments, int x, int y)
    {
        // A caret-based selection is allowed only when the arguments start with
        // "[implicitElement]".
        element = docView.getSelectedElement(
            (arguments != null && arguments.startsWith("[implicitElement]")));

        return (element != null);
    }

    public CommandResult doExecute(DocumentView docView,
        String arguments, int x, int y)
    {
        Component dialogParent = docView.getDialogParent();

        // Without a dialog parent, nothing is shown: the attribute description is returned as a
        // STOPPED result.
        if (dialogParent == null)
        {
            CommandResult result = CommandResult.stopped(
                stoppedValue(docView, element));

            element = null;
            return result;
        }

        // Built on the first interactive run and reused by later runs of this command instance.
        if (attributeEditor == null)
            attributeEditor = new AttributeEditor(false);

        EditAttributesDialog dialog = new EditAttributesDialog(
            dialogParent, Msg.msg("EA.title", 
                element.getName().format(false, element)),
            false, attributeEditor);
        dialog.edit(element);

        return CommandResult.DONE;
    }

    /**
     * The element is set on the editor only for the duration of compileAttributes, then reset to
     * null. Each line holds seven fields: label, name, data type with optional lists, required,
     * fixed, default, value. A null field leaves nothing between its semicolons, whereas an empty
     * string is written as the marker from escapeField.
     */
    private static final String stoppedValue(DocumentView docView, Element element)
    {
        ElementEditor elementEditor = docView.getElementEditor();
        elementEditor.setEditedElement(element);

        AttributeInfo infos[] = AttributeTableModel.compileAttributes(
            element, elementEditor);

        elementEditor.setEditedElement(null);

        StringBuilder buffer = new StringBuilder();
        String allIdChoices = null;
        int i, length = infos.length;

        // Label ";"
        // Name ";"
        // DataTypeLabel
        // ( "(" String ("," String)* ")")?
        // ( "[" String ("," String)* "]")? ";"
        // Required ";"
        // FixedValue ";"
        // DefaultValue ";" 
        // AttributeValue

        for (i = 0; i < length; ++i)
        {
            AttributeInfo info = infos[i];

            if (i > 0)
                buffer.append('\n');

            escapeField(info.label, buffer);
            buffer.append(';');

            if (info.name != null)
                escapeField(info.name.toString(), buffer);

            buffer.append(';');

            AttributeType attrType = info.type;

            // Attributes without a declared type fall back to AnyAttributeType.INSTANCE, so the
            // data type and the fixed and default lookups below still work.
            if (attrType == null)
                attrType = AnyAttributeType.INSTANCE;

            DataType dataType = attrType.getAttributeDataType();
            String dataTypeLabel = dataType.getDataTypeLabel(element);

            if (dataTypeLabel != null)
                escapeField(dataTypeLabel, buffer);

            // Base64 and hex binary types get no choice or enumeration list.
            boolean large = (dataType instanceof Base64BinaryType ||
                dataType instanceof HexBinaryType);

            if (!large)
            {
                // Choices or enumerated values.

                AutoCompletion.Choices choices = null;
                // Choices are fetched with an empty prefix and written in parentheses. If a
                // Choices object exists but yields no entries, nothing is written and the
                // enumeration and ID fallbacks below are skipped.
                SetAttribute.ChoicesFactory factory =
                    SetAttribute.getChoicesFactory(element, info.name);

                if (factory != null)
                {
                    choices = factory.createChoices(element, info.name, false);

                    if (choices != null)
                    {
                        AutoCompletion.ChoiceList list = new AutoCompletion.ChoiceList();
                        choices.getChoices("", list);

                        Object values[] = list.list;
                        int count = values.length;

                        if (count > 0)
                        {
                            buffer.append('(');

                            for (int j = 0; j < count; ++j)
                            {
                                if (j > 0)
                                    buffer.append(',');

                                escapeField(values[j].toString(), buffer);
                            }

                            buffer.append(')');
                        }
                    }
                }

                if (choices == null)
                {
                    // Enumerated values go in square brackets. ID, IDREF and IDREFS types instead
                    // get the document's ID list, which is collected once per call and reused for
                    // later attributes.
                    Data values[] = dataType.getEnumeratedValues();

                    if (values != null)
                    {
                        buffer.append('[');
                        int count = values.length;

                        for (int j = 0; j < count; ++j)
                        {
                            if (j > 0)
                                buffer.append(',');

                            escapeField(values[j].formatData(element),
                                buffer);
                        }

                        buffer.append(']');
                    }
                    else
                    if (dataType instanceof IDREFType ||
                        dataType instanceof IDREFSType ||
                        dataType instanceof IDType)
                    {
                        if (allIdChoices == null)
                            allIdChoices = collectIds(element.getDocument());

                        buffer.append(allIdChoices);
                    }
                }
            }

            buffer.append(';');

            // Only "true" is ever written; a non-required attribute leaves the field empty.
            if (info.required)
                buffer.append(Boolean.toString(info.required));

            buffer.append(';');

            Data fixedValue = attrType.getAttributeFixedValue();

            if (fixedValue != null)
                escapeField(fixedValue.formatData(element), buffer);

            buffer.append(';');

            Data defaultValue = attrType.getAttributeDefaultValue();

            if (defaultValue != null)
                escapeField(defaultValue.formatData(element), buffer);

            buffer.append(';');

            if (info.value != null)
                escapeField(info.value, buffer);
        }

        return buffer.toString();
    }

    /**
     * An empty string is written as a single marker character, so it differs from an absent field,
     * for which nothing is written. Separator and bracket characters are escaped so they cannot
     * split fields or lists.
     */
    private static final void escapeField(String value, StringBuilder buffer)
    {
        char chars[] = value.toCharArray();
        int count = chars.length;

        if (count == 0)
        {
            // Marker for an empty field.
            buffer.append('\uedcb');
        }
        else
        {
            for (char c : chars)
            {
                switch (c)
                {
                case ';':
                case ',':
                case '\n':
                case '(':
                case ')':
                case '[':
                case ']':
                    StringUtil.escape(c, buffer);
                    break;
                default:
                    buffer.append(c);
                }
            }
        }
    }

    /**
     * Returns "" when the document has no IDs, so no empty "()" appears; otherwise it returns a
     * parenthesized, comma-separated list of the escaped item values.
     */
    private static final String collectIds(Document doc)
    {
        SetAttribute.ListItem items[] = IDChoicesFactory.collectItems(doc);
        int count = items.length;

        if (count == 0)
            return "";

        StringBuilder buffer = new StringBuilder();
        buffer.append('(');

        for (int i = 0; i < count; ++i)
        {
            SetAttribute.ListItem item = items[i];

            if (i > 0)
                buffer.append(',');

            escapeField(item.value, buffer);
        }

        buffer.append(')');
        return buffer.toString();
    }

    // Attributes

    private Element element; // Edited element

    private AttributeEditor attributeEditor;
}
