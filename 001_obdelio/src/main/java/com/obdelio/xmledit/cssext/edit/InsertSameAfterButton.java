package com.obdelio.xmledit.cssext.edit;

import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styled.StockImage;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

/**
 * A button for inserting, after the current element, a new element of the
 * same kind.
 */
public class InsertSameAfterButton extends CommandButton {
    /*
      By default, makes use of the "insertNode" command with a command
      parameter of "sameElementAfter".
     */

    public InsertSameAfterButton() {
    }

    /**
     * {@inheritDoc} <p>If <code>style</code> specifies no command nor menu,
     * then the button executes the <code>insertNode</code> command with
     * parameter <code>sameElementAfter</code>.</p>
     * <p>If <code>style</code> contains no <code>text</code>
     * nor <code>icon</code> declarations, then assigns the
     * <code>insert-after</code> stock icon to the button.</p>
     * @return a button view part
     */
    @Override
    public Gadget createGadget(StyledElementView view,
                               StyledElementViewPart.Role role, Style style,
                               StyleValue[] args, StyledViewFactory factory) {
        // The cast assumes the superclass always returns a ButtonBaseVP; the defaults below need
        // its has/set accessors.
        ButtonBaseVP vp = (ButtonBaseVP)
            super.createGadget(view, role, style, args, factory);

        // Defaults apply only when the style gave neither a command nor a menu, so anything the
        // style declares wins over them.
        if (!vp.hasCommand() && !vp.hasMenu()) {
            vp.setCommand(getCommand("insertNode", factory));
            vp.setCommandParameter("sameElementAfter");
        }

        if (!vp.hasText() && !vp.hasIcon()) {
            // The stock icon is tinted with the button's own style colour.
            vp.setIcon(StockImage.get("insert-after", vp.getStyle().color));
        }

        return vp;
    }
}
