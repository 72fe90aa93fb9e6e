/*
 * Styled document view made for DnDDocumentPane whose view factory is a TagViewFactory built on
 * this view.
 */
package com.obdelio.xmleditapp.dndview;

import com.obdelio.xmledit.styledview.StyledDocumentView;
import com.obdelio.xmledit.tagview.TagViewFactory;
import com.obdelio.xmledit.view.ViewFactory;

public class DnDDocumentView extends StyledDocumentView 
{
    public DnDDocumentView(DnDDocumentPane documentPane)
    {
        super(documentPane);
    }

    protected ViewFactory createViewFactory()
    {
        return new TagViewFactory(this);
    }
}
