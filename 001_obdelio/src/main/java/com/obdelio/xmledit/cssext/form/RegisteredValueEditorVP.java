package com.obdelio.xmledit.cssext.form;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.view.DocumentView;

/**
 * A ValueEditorVP that ValueEditorFactory has registered to the CustomViewManager of its view
 * factory. It unregisters itself when its view is detached from the document.
 */
public class RegisteredValueEditorVP extends ValueEditorVP
{
    public
    RegisteredValueEditorVP(Style style, StyledElementView view, 
        StyledElementViewPart.Role role,
        ValueEditorRenderer renderer,
        Name attributeName)
    {
        super(style, view, role, renderer, attributeName);
    }

    public void
    detachingViewFromModel(Document doc, int listenerIndex)
    {
        unregister(this, doc, listenerIndex);
    }

    /**
     * Undoes the registration made in ValueEditorFactory.createGadget.
     */
    static void
    unregister(ValueEditorVP vp, Document doc, int listenerIndex)
    {
        DocumentView docView = 
            (DocumentView) doc.getDocumentListener(listenerIndex, true);
        StyledViewFactory viewFactory = 
            (StyledViewFactory) docView.getViewFactory();

        viewFactory.getCustomViewManager().remove(vp, 
            vp.getElementView().getElement());
    }
}
