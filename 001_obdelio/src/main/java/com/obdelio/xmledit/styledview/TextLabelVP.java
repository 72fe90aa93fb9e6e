package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledgadget.TextLabel;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;

/**
 * TextLabel that is part of a StyledElementView: generated text such as
 * the content of a <code>:before</code> pseudo-element.
 *
 * @see com.obdelio.xmledit.styledview
 */
public class TextLabelVP extends TextLabel
    implements StyledElementViewPart
{
    protected StyledElementView view;
    protected Role role;

    public TextLabelVP(Style style, String text, StyledElementView view,
                       Role role)
    {
        super(style, text);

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
     * Nothing to release: the label holds only its text, view and role.
     */
    public void detachingViewFromModel(Document document, int id) {
    }

    // --------------------------------------------------------------------
    // Object
    // --------------------------------------------------------------------

    public String toString() {
        return "TextLabelVP_" + view.getElement();
    }
}
