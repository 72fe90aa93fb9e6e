/*
 * Hosts a ValueEditorRenderer's component inside a styled element view and links it to the custom
 * view manager's value-editing callbacks. The view, role and optional attribute name are stored
 * before initialize and relayout run. Change notifications go to the renderer together with the
 * panel's active component, but only when this part is the active one. commitChanges delegates to
 * the inherited commit.
 */
package com.obdelio.xmledit.cssext.form;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.DocumentEvent;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.gadget.GadgetPanel;
import com.obdelio.xmledit.styled.CustomViewManager;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledgadget.ComponentImageBox;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;

import java.awt.Component;

/**
 * Base class for custom view parts controlled by static or by editable
 * {@link ValueEditorRenderer} renderers, i.e. for parts displaying the 
 * string value of an element or of an attribute.
 */
public class ValueEditorVP 
    extends ComponentImageBox
    implements StyledElementViewPart, 
        CustomViewManager.AttributeValueEditor,
        CustomViewManager.ElementValueEditor
{
    /**
     * One object serves as the NodeView, ElementView and StyledElementView returned by the three
     * getters.
     */
    protected StyledElementView view;
    protected StyledElementViewPart.Role role;
    /**
     * Null when this part edits the element's text rather than an attribute; the renderer branches
     * on this in configure, commit and removeValue.
     */
    protected Name attributeName;

    // -----------------------------------------------------------------

    public
    ValueEditorVP(Style style, StyledElementView view, 
        StyledElementViewPart.Role role,
        ValueEditorRenderer renderer,
        Name attributeName)
    {
        this.view = view;
        this.role = role;
        this.attributeName = attributeName;

        initialize(style, renderer);
        relayout();
    }

    // -----------------------------------------------------------------

    public Name
    getEditedAttributeName()
    {
        return attributeName;
    }

    // -----------------------------------------------------------------
    // StyledElementViewPart implementation
    // -----------------------------------------------------------------

    public NodeView
    getView()
    {
        return view;
    }

    public ElementView
    getElementView()
    {
        return view;
    }

    public StyledElementView
    getStyledElementView()
    {
        return view;
    }

    public StyledElementViewPart.Role
    getRole()
    {
        return role;
    }

    // -----------------------------------------------------------------

    public void
    detachingViewFromModel(Document doc, int id)
    {
        // Empty.
    }

    public void
    customViewAdded()
    {
        // Empty.
    }

    public void
    customViewRemoved()
    {
        // Empty.
    }

    // -----------------------------------------------------------------
    // CustomViewManager.AttributeValueEditor / ElementValueEditor 
    // implementation
    // -----------------------------------------------------------------

    public void
    commitChanges()
    {
        commit(false);
    }

    public void 
    attributeValueChanged(DocumentEvent[] events)
    {
        ((ValueEditorRenderer) renderer).attributeValueChanged(this, 
            getActiveComponent());
    }

    public void
    elementValueChanged()
    {
        ((ValueEditorRenderer) renderer).elementValueChanged(this, 
            getActiveComponent());
    }

    /**
     * Returns the panel's active component only when this part is the active image. Any other part
     * gets null, which makes the renderer refresh the whole part instead of reconfiguring a
     * component.
     */
    private Component
    getActiveComponent()
    {
        Component activeComp = null;
        GadgetPanel panel = getGadgetPanel();

        if (panel != null) {
            if (panel.getActiveComponentImage() == this) {
                activeComp = panel.getActiveComponent();
            }
        }

        return activeComp;
    }
}
