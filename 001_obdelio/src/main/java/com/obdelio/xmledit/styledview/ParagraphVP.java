/*
 * A Paragraph gadget that stands for part of a styled element view: it keeps the owning
 * StyledElementView and the Role it plays there, returns that same view from all three view
 * getters, and does nothing when the view is detached. isBlockChild decides which children break
 * the paragraph's inline flow, and reorderChildrenVisually hands bidirectional reordering to
 * BidiVisualOrder.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledgadget.Paragraph;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;

public class ParagraphVP
    extends Paragraph implements StyledElementViewPart
{
    private StyledElementView view;
    private Role role;

    public ParagraphVP(Style style, StyledElementView view, Role role)
    {
        super(style);
        this.view = view;
        this.role = role;
    }

    public NodeView getView()
    {
        return this.view;
    }

    public ElementView getElementView()
    {
        return this.view;
    }

    public StyledElementView getStyledElementView()
    {
        return this.view;
    }

    public Role getRole()
    {
        return this.role;
    }

    public void detachingViewFromModel(Document doc, int listenerId)
    {
    }

    public String toString()
    {
        return "ParagraphVP_" + view.getElement();
    }

    // --------------------------------------------------------------------
    // reorderChildren et al.
    // --------------------------------------------------------------------

    protected boolean isBlockChild(Gadget child)
    {
        // A child counts as a block only when it is a STANDARD_VIEW or CUSTOM_VIEW part of a
        // different element view whose display is not inline; label parts, gadgets that are not
        // view parts and parts of this paragraph's own view all stay in the inline flow.
        boolean result = false;

        if (child instanceof StyledElementViewPart) {
            StyledElementViewPart vpart = (StyledElementViewPart) child;

            switch (vpart.getRole()) {
            case STANDARD_VIEW:
            case CUSTOM_VIEW:
                // Hmm, this time, we do not care about element labels.
                StyledElementView eview = vpart.getStyledElementView();
                // Comparing with view excludes the paragraph's own parts, which would otherwise
                // count as blocks whenever this element itself is not inline.
                result = ((eview != null) && (eview != view) &&
                          !eview.isInlineDisplay());
                break;

            default: // START_LABEL, END_LABEL, etc.
                break;
            }
        }

        return result;
    }

    protected Gadget[] reorderChildrenVisually(int start, int end)
    {
        return BidiVisualOrder.reorderChildren(this, start, end);
    }
}
