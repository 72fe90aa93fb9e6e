package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Component;

/**
 * Creates the Component's used to display elements.
 * <blockquote><font color=red>Not public API.</font></blockquote>
 *
 */

public interface ComponentFactory
{
    /**
     * @param elem the element to be displayed.
     * @param style the style of the element.
     * @param resolvedValues {@link StyleValue}'s that apply to this element.
     * @param viewFactory the view factory.
     * @param stretchable set by the factory: whether the component is
     * stretchable horizontally and vertically.
     * @return the created Component.
     */
    public Component createComponent(
        Element elem,
        Style style,
        StyleValue[] resolvedValues,
        StyledViewFactory viewFactory,
        boolean[] stretchable);
}
