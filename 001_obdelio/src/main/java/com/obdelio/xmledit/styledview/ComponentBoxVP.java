/*
 * Component box that wraps an AWT component and is part of a StyledElementView in a given role.
 * When the view is detached from the document model and the component is a custom view, it finds
 * the DocumentView registered at the given listener index. It takes that view's StyledViewFactory
 * and removes the component for this element from the factory's custom view manager.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.styled.CustomViewManager;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledgadget.ComponentBox;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;

import java.awt.Component;

/**
 * A ComponentBox associated with a Component. 
 * <blockquote><font color=red>Not public API.</font></blockquote>
 *
 */
public class ComponentBoxVP extends ComponentBox
                            implements StyledElementViewPart
{
    /**
     * The owning element view, returned by all three view getters and used in toString.
     */
    private StyledElementView view;
    private StyledElementViewPart.Role role;

    public ComponentBoxVP(Style style, Component component,
                          StyledElementView view,
                          StyledElementViewPart.Role role)
    {
        super(style, component);
        this.view = view;
        this.role = role;
    }

    @Override
    public NodeView getView()
    {
        return view;
    }

    @Override
    public ElementView getElementView()
    {
        return view;
    }

    @Override
    public StyledElementView getStyledElementView()
    {
        return view;
    }

    @Override
    public StyledElementViewPart.Role getRole()
    {
        return role;
    }

    /**
     * Other kinds of components need no cleanup. The casts below require the listener at idx to be
     * a DocumentView and its factory to be a StyledViewFactory.
     */
    @Override
    public void detachingViewFromModel(Document doc, int idx)
    {
        if (component instanceof CustomViewManager.CustomView) {
            DocumentView docView = (DocumentView) doc.getDocumentListener(
                idx, true);
            StyledViewFactory viewFactory = (StyledViewFactory) 
                docView.getViewFactory();
            // Removal is keyed by both the component and the view's element.
            viewFactory.getCustomViewManager().remove(
                (CustomViewManager.CustomView) component, view.getElement());
        }
    }

    @Override
    public String toString()
    {
        // Built from the view's element for debugging output.
        return "ComponentBoxVP_" + view.getElement();
    }
}
