package com.obdelio.xmledit.cssext.edit;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.AttributeType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styled.StockImage;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

/**
 * A button for removing an attribute of an element.
 *
 * <p><b>attribute</b>: the name of the attribute to be removed.</p>
 *
 * <p><b>check-required</b>: a boolean; when true and the attribute is
 * required by the document type, no button is created. Default is
 * false.</p>
 *
 * <p>By default, the button executes the <code>removeAttribute</code>
 * command and shows the <code>minus</code> stock icon.</p>
 */
public class RemoveAttributeButton extends CommandButton {
    public RemoveAttributeButton() {
    }

    /**
     * {@inheritDoc} <p>Returns <code>null</code> if the
     * <code>attribute</code> extension cannot be evaluated, or if
     * <code>check-required</code> is true and the attribute is required.</p>
     * <p>If <code>style</code> contains no <code>text</code> nor
     * <code>icon</code> declarations, then assigns the
     * <code>minus</code> stock icon to the button.</p>
     * @return a button view part or <code>null</code>
     */
    @Override
    public Gadget createGadget(StyledElementView view,
                               StyledElementViewPart.Role role, Style style,
                               StyleValue[] args, StyledViewFactory factory) {
        Element elem = view.getElement();

        Name attributeName = null;
        // args holds (name, value) pairs. n rounds an odd length down, so a trailing unpaired name
        // is ignored. Example: 5 args gives n = 4.
        for (int i = 0, n = args.length/2*2; i < n; i += 2) {
            StyleValue name = args[i];

            // A non-identifier in a name slot means no button is created.
            if (name.type != StyleValue.Type.IDENTIFIER) {
                return null; // N.A.
            }

            // Only the first "attribute" pair is used, and the scan stops there.
            if ("attribute".equals(name.string)) {
                attributeName = args[i+1].nameValue(elem, factory.getStyleSheet());

                if (attributeName == null) {
                    return null; // N.A.
                }

                break;
            }
        }
        if (attributeName != null) {
            // check-required is read only once an attribute name is known. Unlike the first loop,
            // this one does not reject non-identifier names.
            for (int i = 0, n = args.length/2*2; i < n; i += 2) {
                StyleValue name = args[i];

                if ("check-required".equals(name.string) &&
                    args[i+1].booleanValue(elem, false)) {
                    // No button is shown for an attribute that the document type declares
                    // required.
                    if (isRequiredAttribute(elem, attributeName)) {
                        return null; // N.A.
                    }
                    break;
                }
            }
        }

        ButtonBaseVP vp = (ButtonBaseVP)
            super.createGadget(view, role, style, args, factory);

        if (!vp.hasCommand() && !vp.hasMenu()) {
            // With no attribute, and no command or menu from the style, the button would have
            // nothing to run, so none is created.
            if (attributeName == null) {
                return null; // N.A.
            }

            vp.setCommand(getCommand("removeAttribute", factory));
            vp.setCommandParameter(attributeName.toString());
        }

        if (!vp.hasText() && !vp.hasIcon()) {
            vp.setIcon(StockImage.get("minus", vp.getStyle().color));
        }

        return vp;
    }

    public static boolean isRequiredAttribute(Element elem, Name name) {
        // A one-element array serves as an output parameter for the required flag.
        boolean[] required = new boolean[1];

        AttributeType type =
            DocumentTypeUtil.getAttributeType(elem, name, required);
        // An attribute that the document type does not declare counts as not required.
        if (type == null) {
            return false;
        }

        return required[0];
    }
}
