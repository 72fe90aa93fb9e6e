/*
 * Builds the attribute form gadget for an element from a style's parameter list. The list is read
 * as name/value pairs: wrap-rows sets row wrapping, and any other name causes the whole list to be
 * turned into a shared style for the form. The resulting AttributesVP is registered with the
 * factory's custom view manager before it is returned.
 */
package com.obdelio.xmledit.cssext.form;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.cssext.StyleValueUtil;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledview.GadgetFactory;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

/**
 * Creates a form showing the attributes of an element.
 *
 * <p>The parameters are name/value pairs. <b>wrap-rows</b> specifies
 * whether the rows of the form are wrapped (default: <b>true</b>). Any other
 * parameter is converted to a style applied to the form.
 */
public class Attributes implements GadgetFactory
{
    public Attributes() {}

    public Gadget createGadget(StyledElementView view,
        StyledElementViewPart.Role role, 
        Style style, StyleValue[] values, StyledViewFactory factory)
    {
        Element element = view.getElement();

        boolean hasMisc = false;
        boolean wrapRows = true;

        // Rounds the count down to an even number so a trailing unpaired value is ignored, e.g. 5
        // values give 4, which is two pairs.
        int numValues = (values.length/2)*2;

        for (int i = 0; i < numValues; i += 2)
        {
            StyleValue nameValue = values[i];

            if (nameValue.type != StyleValue.Type.IDENTIFIER)
            {
                // A pair whose name is not an identifier rejects the whole parameter list, and no
                // gadget is created.
                return null;
            }

            if ("wrap-rows".equals(nameValue.string))
            {
                StyleValue valueValue = values[i + 1];
                wrapRows = valueValue.booleanValue(element, true);
            }
            else
            {
                hasMisc = true;
            }
        }

        if (hasMisc)
        {
            // The full list is passed, wrap-rows included; if no style comes back, the incoming
            // style is kept.
            Style tempStyle = StyleValueUtil.valueListToStyle(
                factory, values, style, element);

            if (tempStyle != null)
            {
                style = factory.shareStyle(tempStyle);
            }
        }

        AttributesVP vp = new AttributesVP(style, view, role, factory);
        vp.setWrapRows(wrapRows);

        // Registered under the element; detachingViewFromModel in AttributesVP removes it under
        // the same element.
        factory.getCustomViewManager().add(vp, element, null);
        return vp;
    }
}
