/*
 * A tag label that belongs to a text node view, returned both as its node view and as its text
 * node view. Its direction comes from that view's style, so the view must also implement Styled
 * for the cast in getDirection to succeed.
 */
package com.obdelio.xmledit.tagview;

import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styled.Styled;
import com.obdelio.xmledit.view.NodeView;
import com.obdelio.xmledit.view.TextNodeView;
import com.obdelio.xmledit.view.TextNodeViewPart;

public class TagTVP extends Tag implements TextNodeViewPart {
    public TagTVP(String tagText, Style style, TextNodeView view) {
        super(tagText, style);
        this.view = view;
    }

    protected Style.Direction getDirection() {
        return ((Styled) view).getStyle().direction;
    }

    // Gadget or NodeViewPart
    // -------------------------------------------------------------------------

    public NodeView getView() {
        return view;
    }

    // TextNodeViewPart
    // -------------------------------------------------------------------------

    public TextNodeView getTextNodeView() {
        return view;
    }

    // Private
    // -------------------------------------------------------------------------

    private final TextNodeView view;
}
