/*
 * Base factory for form fields made of a text field plus a button. It creates the gadget through
 * ValueEditorFactory, then lets it stretch horizontally when the renderer has no explicit column
 * count. It also supplies EnhancedFieldVP, or RegisteredEnhancedFieldVP, as the view part.
 */
package com.obdelio.xmledit.cssext.form;

import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

public abstract class EnhancedField extends ValueEditorFactory {
    // ------------------------------------------------------------------------
    // <ValueEditorFactory>
    // ------------------------------------------------------------------------

    public Gadget createGadget(StyledElementView sview,
                               StyledElementViewPart.Role role,
                               Style style,
                               StyleValue[] parameters,
                               StyledViewFactory sviewFactory) {
        // The casts expect the super call to produce a ValueEditorVP whose renderer is an
        // EnhancedFieldRenderer.
        ValueEditorVP vp = (ValueEditorVP)
            super.createGadget(
                sview, role, style, parameters, sviewFactory);

        EnhancedFieldRenderer renderer = (EnhancedFieldRenderer)
            vp.getRenderer();
            
        // Tests the raw style value, not the width a subclass computes: -1 means no "columns"
        // parameter was given, so the field grows with its container.
        if (renderer.columns <= 0) {
            vp.setXStretchable(true);
        }

        return vp;
    }

    protected ValueEditorVP createRegisteredValueEditorVP(
                                Style style,
                                StyledElementView sview,
                                StyledElementViewPart.Role role,
                                ValueEditorRenderer renderer,
                                Name name) {
        // Takes the same arguments as createValueEditorVP below, but returns the registered
        // variant of the view part.
        return new RegisteredEnhancedFieldVP(
            style, sview, role, renderer, name);
    }

    protected ValueEditorVP createValueEditorVP(
                                Style style,
                                StyledElementView sview,
                                StyledElementViewPart.Role role,
                                ValueEditorRenderer renderer,
                                Name name) {
        return new EnhancedFieldVP(style, sview, role, renderer, name);
    }
}
