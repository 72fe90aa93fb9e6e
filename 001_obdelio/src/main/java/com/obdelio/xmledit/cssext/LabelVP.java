/*
 * Shows an element's attribute value as a text label that acts as a part of a styled element view.
 * The text is set in the constructor and again whenever the CustomViewManager reports through
 * attributeValueChanged that the value changed. The registration made by Label.createGadget is
 * undone in detachingViewFromModel. The other editor callbacks do nothing, as the label is
 * read-only.
 */
package com.obdelio.xmledit.cssext;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.DocumentEvent;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.styled.CustomViewManager;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledgadget.TextLabel;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;

/**
 * A ViewPart implementation to display the value of an attribute.
 */
public class LabelVP
    extends TextLabel
    implements StyledElementViewPart,
               CustomViewManager.AttributeValueEditor
{
    private StyledElementView view;

    private Role role;

    private Name attributeName;

    public LabelVP(Style style, StyledElementView view, Role role,
                   Name attrName)
    {
        super(style);

        this.view = view;
        this.role = role;
        this.attributeName = attrName;

        // Set at once so the label has text before any change is reported.
        updateAttributeValue();
    }

    // ---------------------------------------------------------------------
    // Implementation of StyledElementViewPart interface

    public NodeView getView()
    {
        return view;
    }

    public ElementView getElementView()
    {
        return view;
    }

    public StyledElementView getStyledElementView()
    {
        return view;
    }

    public Role getRole()
    {
        return role;
    }

    public Name getAttributeName()
    {
        return attributeName;
    }

    // ---------------------------------------------------------------------
    // Implementation of DocumentListener interface

    public void detachingViewFromModel(Document doc, int listenerIndex)
    {
        // The document view is found from the listener at listenerIndex and its factory is cast to
        // StyledViewFactory, so the view must have been built by one.
        StyledViewFactory factory = (StyledViewFactory)
            ((DocumentView) doc.getDocumentListener(listenerIndex, true)).
            getViewFactory();

        CustomViewManager customViewManager = factory.getCustomViewManager();

        customViewManager.remove(this, view.getElement());
    }

    // ---------------------------------------------------------------------
    // Implementation of CustomViewManager.AttributeValueEditor interface

    public void customViewAdded()
    {
        // NOP
    }

    public void customViewRemoved()
    {
        // NOP
    }

    public void commitChanges()
    {
        // NOP
    }

    public void attributeValueChanged(DocumentEvent[] events)
    {
        // The text is updated first so that refresh repaints the new value.
        updateAttributeValue();
        refresh();
    }

    // ---------------------------------------------------------------------
    // Private

    private void updateAttributeValue()
    {
        Element element = view.getElement();
        String value = element.getAttribute(attributeName);

        // A missing attribute shows as empty text, never as null.
        setText((value == null) ? "" : value);
    }
}
