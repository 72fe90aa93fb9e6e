/*
 * A start or end tag label that belongs to a styled element view, reported as its node, element
 * and styled element view. Its direction follows the view's style, its role follows isEndTag, and
 * its tooltip describes the view's element.
 */
package com.obdelio.xmledit.tagview;

import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.nodepath.NodePath;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;

public final class TagVP extends Tag implements StyledElementViewPart {
    public TagVP(String tagText, Style style, StyledElementView view) {
        super(tagText, style);
        this.view = view;
    }

    protected Style.Direction getDirection() {
        return view.getStyle().direction;
    }

    // Gadget or NodeViewPart
    // -------------------------------------------------------------------------

    public NodeView getView() {
        return view;
    }

    // ElementViewPart
    // -------------------------------------------------------------------------

    public ElementView getElementView() {
        return view;
    }

    // StyledElementViewPart
    // -------------------------------------------------------------------------

    public StyledElementView getStyledElementView() {
        return view;
    }

    /**
     * A tag whose text makes isEndTag true, such as "/p", reports END_LABEL; any other, such as
     * "p", reports START_LABEL.
     */
    public StyledElementViewPart.Role getRole() {
        return (isEndTag()
                    ? StyledElementViewPart.Role.END_LABEL
                    : StyledElementViewPart.Role.START_LABEL);
    }

    /**
     * Does nothing when the view is detached from the model.
     */
    public void detachingViewFromModel(Document doc, int id) {
        // Ignored
    }

    // Decoration
    // -------------------------------------------------------------------------

    public String getToolTip(int x, int y) {
        // The pointer position is not used; every point of the tag gives the same element tooltip.
        return NodePath.getElementToolTip(view.getElement());
    }

    // Private
    // -------------------------------------------------------------------------

    private final StyledElementView view;
}
