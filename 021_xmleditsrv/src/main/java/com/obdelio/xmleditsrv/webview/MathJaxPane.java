/*
 * A gadget factory that creates no gadget: createGadget ignores every argument and returns null.
 */
package com.obdelio.xmleditsrv.webview;

import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledview.GadgetFactory;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

public class MathJaxPane implements GadgetFactory
{
    public Gadget createGadget(
        StyledElementView elementView, StyledElementViewPart.Role role,
        Style style, StyleValue[] styleValues, StyledViewFactory styledViewFactory)
    {
        // Null regardless of the element view, role, style or factory passed in.
        return null;
    }
}
