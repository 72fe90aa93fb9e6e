/*
 * Convert button factory that builds a ConvertButtonVP through the inherited style handling and,
 * when the style gave neither text nor icon, sets the stock convert image in the button's colour.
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
 * Generates a button with a menu of possible conversions.
 *
 */
public class ConvertButton extends CommandButton
{
    public ConvertButton()
    {}
    
      
    public Gadget createGadget(StyledElementView view,
                               StyledElementViewPart.Role role,
                               Style style, StyleValue[] styleValues,
                               StyledViewFactory styledViewFactory)
    {
        // The default is applied after the style keys, so text or an icon from the style keeps the
        // stock image out.
        ButtonBaseVP button = (ButtonBaseVP)
            super.createGadget(view, role, style, styleValues,
                               styledViewFactory);

        if (!button.hasText() && !button.hasIcon()) {
            Image image = StockImage.get("convert", button.getStyle().color);
            button.setIcon(image);
        }
        
        return button;
    }

    protected ButtonBaseVP createButton(Style style, 
                                        StyledElementView view,
                                        StyledElementViewPart.Role role)
    {
        // The part builds its menu from the document view each time instead of holding a fixed
        // menu.
        return new ConvertButtonVP(style, view, role);
    }
}
