/*
 * Value editor view part for the text-field-plus-button form fields. It differs from ValueEditorVP
 * only in how it paints its background: it draws the style's border across its whole area.
 */
package com.obdelio.xmledit.cssext.form;

import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledgadget.Box;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;

import java.awt.Graphics;

public class EnhancedFieldVP extends ValueEditorVP { 
    // ------------------------------------------------------------------------
    // <EnhancedFieldVP>
    // ------------------------------------------------------------------------

    public EnhancedFieldVP(Style style, 
                           StyledElementView sview,
                           StyledElementViewPart.Role role,
                           ValueEditorRenderer renderer,
                           Name behaviorProperty) {
        super(style, sview, role, renderer, behaviorProperty);
    }

    // -----------------------------------------------------------------------
    // ValueEditorVP
    // -----------------------------------------------------------------------

    protected void paintBackground(Graphics g) {
        // Uses the part's current width and height, so the border follows the part's size.
        Box.drawBorder(g, style, width, height);
    }
}
