package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.styled.ElementViewBase;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styled.ViewParameters;

/**
 * Interface that all the views of the styled view package must implement.
 *
 * This interface extends ElementViewBase with a single method.
 *
 * @see StyledElementViewFactory
 */
public interface StyledElementView extends ElementViewBase
{
    /**
     * Receives the parameters and styles for the view's markup, start and end, and the factory
     * creating the view.
     */
    public void initView(
        ViewParameters markupParams,
        ViewParameters startParams,
        Style startStyle,
        ViewParameters endParams,
        Style endStyle,
        StyledViewFactory factory);
}
