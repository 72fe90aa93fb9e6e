/*
 * Menu button part offering the allowed values of one attribute of its element, so the user can
 * set a value or remove the attribute. getMenu turns the element's current state into text/value
 * pairs through getMenuItems and hands them to createMenu. Selecting an item returns its value to
 * executeCommand, where null means remove and any other value is written with putAttribute.
 */
package com.obdelio.xmledit.cssext.edit;

import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.AttributeType;
import com.obdelio.xml.validate.Data;
import com.obdelio.xml.validate.DataType;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xml.wxs.datatype.IDREFSType;
import com.obdelio.xml.wxs.datatype.IDREFType;
import com.obdelio.xmledit.cmd.attribute.SetAttribute;
import com.obdelio.xmledit.control.Command;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.view.DocumentView;

import java.util.Arrays;

public class SetAttributeButtonVP extends MenuButtonVP {
    /**
     * The attribute handled and whether a remove item may be offered; both are fixed at
     * construction.
     */
    private Name attributeName;

    private boolean unsetAttribute;

    public SetAttributeButtonVP(Style style, StyledElementView view,
                                StyledElementViewPart.Role role,
                                Name attributeName, boolean unsetAttribute) {
        super(style, view, role);

        this.attributeName = attributeName;
        this.unsetAttribute = unsetAttribute;
    }

    @Override
    public com.obdelio.xmledit.control.CommandMenu getMenu() {
        // The list is rebuilt on every call, so it reflects the element's current value.
        String[] items = getMenuItems(view.getElement(), attributeName,
                                      unsetAttribute);
        if (items == null) {
            return null;
        }

        return createMenu(items);
    }

    /**
     * Returns the possible values of the attribute as pairs of
     * (item text, attribute value), the current value being marked with a
     * check mark. When <code>unsetAttribute</code> is true and the attribute
     * is set and not required, a separator and a "remove" item (having a
     * <code>null</code> value) are appended.
     */
    public static String[] getMenuItems(Element elem, Name attributeName,
                                        boolean unsetAttribute) {
        // No menu is built for read-only elements or when no attribute type is found.
        if (!elem.isEditable()) {
            return null;
        }

        boolean[] required = new boolean[1];
        AttributeType atype =
            DocumentTypeUtil.getAttributeType(elem, attributeName, required);
        if (atype == null) {
            return null;
        }
        DataType type = atype.getAttributeDataType();

        String attributeValue = elem.getAttribute(attributeName);

        // Remove is offered only when it was requested, the attribute is present and the document
        // type does not require it.
        boolean addRemove =
            (unsetAttribute && attributeValue != null && !required[0]);

        String[] items = null;

        SetAttribute.ChoicesFactory factory =
            SetAttribute.getChoicesFactory(elem, attributeName);

        // A list from the choices factory takes precedence and keeps its own order; only its
        // values are used.
        if (factory != null &&
            factory instanceof SetAttribute.List) {
            SetAttribute.List list = (SetAttribute.List)factory;
            SetAttribute.ListItem[] listItems = list.listItems(elem);
            if (listItems != null && listItems.length > 0) {
                items = new String[listItems.length];
                for (int i = 0; i < listItems.length; ++i) {
                    items[i] = listItems[i].value;
                }
            }
        }

        if (items == null) {
            // Otherwise the enumerated values of the data type are used, or, for IDREF/IDREFS
            // types, the document's IDs when it has an actual document type; either of these is
            // sorted.
            Data[] enumeratedValues = type.getEnumeratedValues();
            if (enumeratedValues != null) {
                items = new String[enumeratedValues.length];
                for (int i = 0; i < items.length; ++i) {
                    items[i] = enumeratedValues[i].formatData(elem);
                }
            } else if (type instanceof IDREFType || type instanceof IDREFSType) {
                Document doc = elem.getDocument();
                DocumentType dtype = (DocumentType)
                    doc.getProperty(Constants.DOCUMENT_TYPE_PROPERTY);

                if (DocumentTypeUtil.isActualDocumentType(dtype)) {
                    items = DocumentTypeUtil.getIds(doc, dtype);
                }
            }

            if (items != null && items.length > 1) {
                Arrays.sort(items);
            }
        }

        if (items == null || items.length == 0) {
            return null;
        }

        // Two slots per value, plus four for the separator and remove pairs. Example: values a and
        // b, with b current and remove allowed, give a, a, b with a check mark, b, "", "", the
        // remove text, null.
        String[] result =
            new String[2*items.length + (addRemove ? 4 : 0)];

        int i = 0;
        for (int n = items.length; i < n; ++i) {
            String s = items[i];

            // An empty value is shown as a single space because createMenu treats empty text as a
            // separator; its parameter stays empty.
            if (s.length() == 0) {
                result[2*i] = " "; // Set text.
            } else {
                result[2*i] = s; // Set text.
            }
            if (s.equals(attributeValue)) {
                result[2*i] += " \u2714";
            }

            result[2*i + 1] = s; // Set argument.
        }

        if (addRemove) {
            // Separator.
            result[2*i] = "";
            result[2*i + 1] = "";
            ++i;

            result[2*i] = Msg.msg("remove"); // Set text.
            // executeCommand reads this null parameter as a remove request.
            result[2*i + 1] = null;
        }

        return result;
    }

    @Override
    public CommandResult executeCommand(Gadget gadget, String param,
                                        int x, int y) {
        DocumentView docView = (DocumentView) getRoot();
        if (docView == null) {
            return CommandResult.FAILED;
        }

        Command cmd;
        String arg;

        // A null parameter runs removeAttribute with the attribute name.
        if (param == null) {
            cmd = getCommand("removeAttribute", docView);
            if (cmd == null) {
                return null; // N.A.
            }

            arg = attributeName.toString();
        } else {
            cmd = getCommand("putAttribute", docView);
            if (cmd == null) {
                return null; // N.A.
            }

            // putAttribute receives the attribute name and the chosen value joined into one
            // argument string.
            arg = StringUtil.joinArguments(attributeName.toString(),
                                           param);
        }

        // The command is prepared with that argument before it runs; DONE is returned either way.
        if (cmd.prepareCommand(docView, arg, -1, -1)) {
            cmd.executeCommand(docView, arg, -1, -1);
        }

        return CommandResult.DONE;
    }
}
