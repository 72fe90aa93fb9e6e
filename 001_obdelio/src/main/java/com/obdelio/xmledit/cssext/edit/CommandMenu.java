/*
 * Builds a menu button whose items come from the labels and values keys of the style list.
 * createGadget stores those two values in fields and then calls the inherited createGadget, which
 * calls createButton. createButton hands the values to a new CommandMenuVP and clears the fields.
 * A list without values yields null, and a button left with neither text nor icon gets the stock
 * pop-down image.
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
 * Generates a button with a menu of labeled values, each passed to a command.
 *
 */
public class CommandMenu extends CommandButton
{
    /**
     * Holds a value only between the scan in createGadget and the createButton call that the scan
     * leads to.
     */
    private StyleValue labels;
    private StyleValue values;

    public CommandMenu()
    {}
    
    public Gadget createGadget(StyledElementView view,
                               StyledElementViewPart.Role role,
                               Style style, StyleValue[] styleValues,
                               StyledViewFactory styledViewFactory)
    {
        view.getElement();
        
        // Reset first so values from an earlier call can't carry into this one.
        labels = null;
        values = null;
        final int n = styleValues.length/2;
        
        for (int i=0; i < n; ++i) {
            StyleValue type = styleValues[i*2];
            
            if (type.type != StyleValue.Type.IDENTIFIER)
                return null;
            
            String s = type.string;
            
            if ("labels".equals(s)) {
                labels = styleValues[i*2 + 1];
            } else if ("values".equals(s)) {
                values = styleValues[i*2 + 1];
            }
        }

        // values is required; labels alone give no button.
        if (values == null)
            return null;
        
        ButtonBaseVP button = (ButtonBaseVP)
            super.createGadget(view, role, style, styleValues,
                               styledViewFactory);
        
        // Checked after the style keys are applied, so text or an icon from the style suppresses
        // the stock image.
        if (!button.hasText() && !button.hasIcon()) {
            Image image = StockImage.get("pop-down", button.getStyle().color);
            button.setIcon(image);
        }
        
        return button;
    }
    
    protected ButtonBaseVP createButton(Style style, 
                                        StyledElementView view,
                                        StyledElementViewPart.Role role)
    {
        // The fields are cleared once handed over, so the next createGadget starts empty.
        CommandMenuVP part = new CommandMenuVP(
            style, view, role, labels, values);
        labels = null;
        values = null;
        return part;
    }
}
