/*
 * Delete button factory built on CommandButton: after the style keys are applied, a button with
 * neither a command nor a menu gets the registry's delete command with a null parameter, and a
 * button with neither text nor icon gets the stock delete image.
 */
package com.obdelio.xmledit.cssext.edit;

import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styled.StockImage;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Image;

/**
 * Generates a button to delete the matching {@link com.obdelio.xml.doc.Element}
 * contents.
 *
 */
public class DeleteButton extends CommandButton
{
    public DeleteButton()
    {}
    
      
    public Gadget createGadget(StyledElementView view,
                               StyledElementViewPart.Role role,
                               Style style, StyleValue[] styleValues,
                               StyledViewFactory styledViewFactory)
    {
        ButtonBaseVP button = (ButtonBaseVP)
            super.createGadget(view, role, style, styleValues,
                               styledViewFactory);
        
        // A command or menu from the style takes precedence; the delete command is only a
        // fallback.
        if (!button.hasCommand() && !button.hasMenu()) {
            button.setCommand(getCommand("delete", styledViewFactory));
            // Any parameter key from the style is cleared along with the fallback command.
            button.setCommandParameter(null);
        }

        if (!button.hasText() && !button.hasIcon()) {
            Image image = StockImage.get("delete", button.getStyle().color);
            button.setIcon(image);
        } 

        return button;
    }
}
