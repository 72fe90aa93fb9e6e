package com.obdelio.xmledit.cssext.edit;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styled.StockImage;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

/**
 * A button displaying a menu for setting (or unsetting) an attribute of
 * an element.
 *
 * <p><b>attribute</b>: the name of the attribute to be set.</p>
 *
 * <p><b>unset-attribute</b>: a boolean telling whether the menu also
 * contains an item removing the attribute. Default is false.</p>
 */
public class SetAttributeButton extends CommandButton {
    private Name attributeName;

    private boolean unsetAttribute;

    public SetAttributeButton() {
    }

    /**
     * {@inheritDoc} <p>If the <code>attribute</code> extension cannot be
     * evaluated, returns <code>null</code>.</p>
     * <p>If <code>style</code> contains no <code>text</code> nor
     * <code>icon</code> declarations, then assigns the
     * <code>pop-down</code> stock icon to the button.</p>
     * @return a button view part or <code>null</code>
     */
    @Override
    public Gadget createGadget(StyledElementView view,
                               StyledElementViewPart.Role role, Style style,
                               StyleValue[] args, StyledViewFactory factory) {
        Element elem = view.getElement();

        // Parsed values are kept in fields until createButton copies them into the view part and
        // clears them. Resetting them first keeps a previous call's values out of this button.
        this.attributeName = null; // Remember me.
        this.unsetAttribute = false; // Idem.

        for (int i = 0, n = args.length/2*2; i < n; i += 2) {
            StyleValue name = args[i];

            if (name.type != StyleValue.Type.IDENTIFIER) {
                return null; // N.A.
            }

            if ("attribute".equals(name.string)) {
                // The last "attribute" pair wins, even if its value cannot be evaluated; in that
                // case it yields null and no button.
                this.attributeName = args[i+1]
                                      .nameValue(elem, factory.getStyleSheet());
            } else if ("unset-attribute".equals(name.string)) {
                unsetAttribute = args[i+1].booleanValue(elem, false);
            }
        }

        if (attributeName == null) {
            return null; // N.A.
        }

        ButtonBaseVP vp = (ButtonBaseVP)
            super.createGadget(view, role, style, args, factory);

        // Only the icon needs a default here. The view part always reports a menu, so command
        // defaults would never apply.
        if (!vp.hasText() && !vp.hasIcon()) {
            vp.setIcon(StockImage.get("pop-down", vp.getStyle().color));
        }

        return vp;
    }

    @Override
    protected ButtonBaseVP createButton(Style style, StyledElementView view,
                                        StyledElementViewPart.Role role) {
        SetAttributeButtonVP vp =
            new SetAttributeButtonVP(style, view, role, attributeName, unsetAttribute);

        // Cleared so the next createGadget call starts from empty values.
        this.attributeName = null; // Forget me.
        this.unsetAttribute = false; // Idem.

        return vp;
    }
}
