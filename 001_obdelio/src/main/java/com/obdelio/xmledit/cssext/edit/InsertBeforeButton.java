/*
 * Factory for a button whose part is an InsertBeforeButtonVP, so the insert menu is listed with
 * the insert parameter before. The style handling is inherited unchanged, and the stock
 * insert-before image is used when the style gave neither text nor icon.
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
 * Generates a button with a menu of possible
 * {@link com.obdelio.xml.doc.Element}s to insert before
 * contents matching the display property.
 *
 */
public class InsertBeforeButton extends CommandButton
{
    public InsertBeforeButton()
    {}
    
      
    public Gadget createGadget(StyledElementView view,
                               StyledElementViewPart.Role role,
                               Style style, StyleValue[] styleValues,
                               StyledViewFactory styledViewFactory)
    {
        ButtonBaseVP button = (ButtonBaseVP)
            super.createGadget(view, role, style, styleValues,
                               styledViewFactory);
        
        // Checked after the style keys are applied, so text or an icon from the style suppresses
        // the stock image.
        if (!button.hasText() && !button.hasIcon()) {
            Image image = StockImage.get(
                "insert-before", button.getStyle().color);
            button.setIcon(image);
        }

        return button;
    }

    protected ButtonBaseVP createButton(Style style, 
                                        StyledElementView view,
                                        StyledElementViewPart.Role role)
    {
        // The part type is the only thing that sets the insert position; the style keys do not.
        return new InsertBeforeButtonVP(style, view, role);
    }
}
