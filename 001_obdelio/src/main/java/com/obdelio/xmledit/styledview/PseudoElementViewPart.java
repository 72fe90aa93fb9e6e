/*
 * Text gadget for a pseudo-element that treats its containing gadget as its view: both getters
 * cast parent to TextNodeView, so it must sit inside one, such as PseudoElementView.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.view.NodeView;
import com.obdelio.xmledit.view.TextNodeView;

public class PseudoElementViewPart extends TextNodeViewTextBase
{
    public PseudoElementViewPart(Style style, TextNode textNode)
    {
        super(style, textNode);
    }

    public NodeView getView()
    {
        return getTextNodeView();
    }

    public TextNodeView getTextNodeView()
    {
        return (TextNodeView) parent;
    }
}
