/*
 * Builds a text label gadget for a styled element view. The first style value is evaluated against
 * the element to give the label text, and any remaining values are turned into a derived style
 * that the view factory shares. No gadget is produced when there are no values or when the
 * evaluated text is empty.
 */
package com.obdelio.xmledit.cssext;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledview.GadgetFactory;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.styledview.TextLabelVP;
import com.obdelio.xmledit.stylesheet.StyleValue;

public class Text implements GadgetFactory
{
    public Gadget createGadget(StyledElementView view,
        StyledElementViewPart.Role role, Style style, StyleValue[] values,
        StyledViewFactory viewFactory)
    {
        Element elem = view.getElement();
        String text = null;
        int valueCount = values.length;

        if (valueCount > 0) {
            text = values[0].stringValue(elem);

            // Drops the consumed text value so that only style properties remain; for example,
            // three values leave two for the style list.
            --valueCount;
            StyleValue[] values2 = new StyleValue[valueCount];
            System.arraycopy(values, 1, values2, 0, valueCount);
            values = values2;
        }

        if (valueCount > 0) {
            Style newStyle =
                StyleValueUtil.valueListToStyle(viewFactory, values, style, elem);
            // A null result keeps the incoming style unchanged.
            if (newStyle != null)
                style = viewFactory.shareStyle(newStyle);
        }

        if (text != null && text.length() != 0)
            return new TextLabelVP(style, text, view, role);
        else
            return null;
    }
}
