/*
 * Declares the hook that builds a StyledElementView for an element from its Style, its StyleValue
 * array and the calling StyledViewFactory.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.stylesheet.StyleValue;

/**
 * Factory for StyledElementView.
 */
public interface StyledElementViewFactory
{
    public StyledElementView createStyledElementView(
        Element element, 
        Style style,
        StyleValue[] styleValues,
        StyledViewFactory viewFactory);
}
