/*
 * Factory for a button gadget that offers to add attributes to the view's element. Style values
 * are read as identifier/value pairs. These pairs can suppress the button when the element type
 * declares no named non-XSI attribute, or make new attributes take their default value. The rest
 * of creation is left to CommandButton, which calls createButton back; the default-value flag is
 * kept in a field between those two calls and cleared once used.
 */
package com.obdelio.xmledit.cssext.edit;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.Field;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styled.StockImage;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

public class AddAttributeButton extends CommandButton
{
    // Set by createGadget().
    private boolean useDefaultValue;

    public AddAttributeButton()
    {
    }

    public Gadget createGadget(StyledElementView view,
        StyledElementViewPart.Role role, Style style, StyleValue[] values,
        StyledViewFactory viewFactory)
    {
        Element elem = view.getElement();
        useDefaultValue = false;

        // Rounds down to an even count so that value i+1 always exists; for example, five values
        // give four, and the fifth is not read here.
        final int valueCount = values.length / 2 * 2;

        for (int i = 0; i < valueCount; i += 2) {
            StyleValue value = values[i];
            // Any key that is not an identifier aborts creation, so no button is made.
            if (value.type != StyleValue.Type.IDENTIFIER) {
                return null;
            }
            String ident = value.string;

            if ("check-has-attributes".equals(ident)) {
                if (values[i + 1].booleanValue(elem, false) &&
                    !hasNamedAttributes(elem)) {
                    return null;
                }
            } else if ("use-default-attribute-value".equals(ident)) {
                useDefaultValue = values[i + 1].booleanValue(elem, false);
            }
        }
        
        // Without any text or icon, the button shows a "plus" icon.
        ButtonBaseVP b = (ButtonBaseVP) super.createGadget(view, role, 
            style, values, viewFactory);
        if (!b.hasText() && !b.hasIcon()) {
            b.setIcon(StockImage.get("plus", b.getStyle().color));
        }

        return b;
    }

    protected ButtonBaseVP createButton(Style style,
        StyledElementView view, StyledElementViewPart.Role role)
    {
        ButtonBaseVP b = new AddAttributeButtonVP(style, view, role, 
            useDefaultValue);
        // Cleared so that a later button built by this same factory does not inherit the flag.
        useDefaultValue = false;
        return b;
    }

    public static boolean hasNamedAttributes(Element elem)
    {
        // With no element type found, no attribute fields are known, so the answer is false.
        ElementType et = DocumentTypeUtil.getElementType(elem);
        if (et == null) return false;

        boolean hasNamedAttrs = false;
        Field[] attrFields = et.getAttributeFields();

        for (int i = 0; i < attrFields.length; ++i) {
            Field attrField = attrFields[i];
            Name attrName = attrField.getFieldName();

            // Unnamed fields are skipped; the first named, non-XSI field makes the answer true.
            if (attrName == null) {
                continue;
            }
            if (attrName.namespace == Namespace.XSI) {
                // Discard schema-specific attributes like xsi:schemaLocation.
                continue;
            }

            hasNamedAttrs = true;
            break;
        }

        return hasNamedAttrs;
    }
}
