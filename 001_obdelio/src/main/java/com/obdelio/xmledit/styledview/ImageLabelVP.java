/*
 * An image label used as part of a StyledElementView, recording the view and the role it plays
 * there, such as START_LABEL or END_LABEL.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledgadget.ImageLabel;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;

import java.awt.Image;

/**
 * ImageLabel that is part of a StyledElementView.
 *
 * @see com.obdelio.xmledit.styledview
 */
public class ImageLabelVP extends ImageLabel
    implements StyledElementViewPart
{
    /**
     * Protected rather than private, so subclasses can read or reassign the view and role.
     */
    protected StyledElementView view;
    protected Role role;

    public ImageLabelVP(Style style, Image image, StyledElementView view,
        Role role)
    {
        super(style, image);
        
        this.view = view;
        this.role = role;
    }

    // --------------------------------------------------------------------
    // StyledElementViewPart
    // --------------------------------------------------------------------

    public NodeView getView() {
        return view;
    }

    public ElementView getElementView() {
        return view;
    }

    public StyledElementView getStyledElementView() {
        return view;
    }

    public Role getRole() {
        return role;
    }

    /**
     * Detaching does no work for this gadget.
     */
    public void detachingViewFromModel(Document document, int id) {
    }

    // --------------------------------------------------------------------
    // Object
    // --------------------------------------------------------------------

    public String toString() {
        // Identifies the gadget by the view's element, as ImageLabelVP_ followed by the element's
        // string form.
        return "ImageLabelVP_" + view.getElement();
    }
}
