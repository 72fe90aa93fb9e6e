/*
 * A paragraph text fragment bound to a TextNode whose view is looked up through the parent
 * Paragraph rather than stored. copy creates another fragment over the same node under the same
 * parent. getView and getTextNodeView both resolve to the first paragraph text the parent holds
 * for that text.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledgadget.Paragraph;
import com.obdelio.xmledit.styledgadget.ParagraphText;
import com.obdelio.xmledit.view.NodeView;
import com.obdelio.xmledit.view.TextNodeView;

/**
 * ParagraphText which is part of a TextNodeView.
 *
 * @see com.obdelio.xmledit.styledview
 */
public class ParagraphTextViewPart extends TextNodeViewTextBase {
    public ParagraphText copy() {
        ParagraphTextViewPart gadget =
            new ParagraphTextViewPart(style, (TextNode) text);
        // The copy needs the parent link because getTextNodeView reads it; with a null parent that
        // call would throw NullPointerException.
        gadget.parent = parent;

        return gadget;
    }

    public ParagraphTextViewPart(Style style, TextNode text) {
        super(style, text);
    }

    // --------------------------------------------------------------------
    // TextNodeViewPart
    // --------------------------------------------------------------------

    public NodeView getView() {
        return getTextNodeView();
    }

    /**
     * Requires a Paragraph parent, and the cast requires the first fragment for this text to
     * implement TextNodeView.
     */
    public TextNodeView getTextNodeView() {
        // The first paragraph text of the TextNode is its view.
        return (TextNodeView)
            ((Paragraph) parent).getFirstParagraphText(text);
    }
}
