package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledview.StyledElementViewPart.Role;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.stylesheet.StyleValue;

/**
 * Factory for creating a Gadget tree.
 *
 * @see com.obdelio.xmledit.styledview
 */
public interface GadgetFactory
{
    /**
     * Gadget-tree factory.
     *
     * @param ownerView StyledElementView that has requested for this 
     * factory.
     *
     * @param role Role of the generated Gadget in ownerView.
     *
     * @param customViewStyle Style of the view being constructed.
     *
     * @param styleValues Compatible with <em>customViewStyle</em>.
     *
     * @param viewFactory Style-dependent factory used to get some other
     * basic objects.
     *
     * @return The created Gadget.
     */
    public Gadget createGadget(StyledElementView ownerView, Role role,
                               Style customViewStyle, 
                               StyleValue[] styleValues,
                               StyledViewFactory viewFactory);
}
