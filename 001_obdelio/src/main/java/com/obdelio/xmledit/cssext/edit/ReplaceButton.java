package com.obdelio.xmledit.cssext.edit;

import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styled.StockImage;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

/**
 * A button displaying a menu of the choices offered by the
 * <code>replace</code> command.
 */
public class ReplaceButton extends CommandButton {
    public ReplaceButton() {
    }

    /**
     * {@inheritDoc} <p>If <code>style</code> contains no <code>text</code>
     * nor <code>icon</code> declarations, then assigns the
     * <code>replace</code> stock icon to the button.</p>
     * @return a button view part
     */
    @Override
    public Gadget createGadget(StyledElementView view,
                               StyledElementViewPart.Role role, Style style,
                               StyleValue[] args, StyledViewFactory factory) {
        // Only the icon needs a default here. The view part always reports a menu, so command
        // defaults would never apply.
        ButtonBaseVP vp = (ButtonBaseVP)
            super.createGadget(view, role, style, args, factory);

        if (!vp.hasText() && !vp.hasIcon()) {
            vp.setIcon(StockImage.get("replace", vp.getStyle().color));
        }

        return vp;
    }

    /**
     * Supplies a menu-only view part, so the menu is filled from the "replace" command's choices.
     */
    @Override
    protected ButtonBaseVP createButton(Style style, StyledElementView view,
                                        StyledElementViewPart.Role role) {
        return new ReplaceButtonVP(style, view, role);
    }
}
