/*
 * A DocumentView for a StyledDocumentPane whose views come from a StyledViewFactory:
 * createViewFactory supplies one, and getStyledViewFactory casts getViewFactory back to that type.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.ViewFactory;

public class StyledDocumentView extends DocumentView
{
    /**
     * Constructor.
     */
    public StyledDocumentView(StyledDocumentPane documentPane)
    {
        super(documentPane);
    }

    // ------------------------------------------------------------------------

    protected ViewFactory createViewFactory()
    {
        return new StyledViewFactory(this);
    }

    public StyledViewFactory getStyledViewFactory()
    {
        return (StyledViewFactory) getViewFactory();
    }
}
