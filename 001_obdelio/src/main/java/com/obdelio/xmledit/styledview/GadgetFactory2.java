package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.view.TextNodeView;

/**
 * Factory for creating a Gadget tree for a text node view.
 *
 * @see com.obdelio.xmledit.styledview
 */
public interface GadgetFactory2
{
    /**
     * Gadget-tree factory.
     *
     * @param ownerView TextNodeView that has requested for this 
     * factory.
     *
     * @param customViewStyle Denotes the style that must be used for
     * the created Gadget.
     *
     * @param styleValues Compatible with <em>customViewStyle</em>.
     *
     * @param viewFactory Style-dependent factory used to get some other
     * basic objects.
     */
    public Gadget createGadget(TextNodeView ownerView, 
                               Style customViewStyle, 
                               StyleValue[] styleValues,
                               StyledViewFactory viewFactory);
}
