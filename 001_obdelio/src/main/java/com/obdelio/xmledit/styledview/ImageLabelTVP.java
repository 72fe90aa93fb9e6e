/*
 * An image label belonging to a text node view, so code holding the gadget can reach that view;
 * unlike ImageLabelVP it carries no role and has no detach hook.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledgadget.ImageLabel;
import com.obdelio.xmledit.view.NodeView;
import com.obdelio.xmledit.view.TextNodeView;
import com.obdelio.xmledit.view.TextNodeViewPart;

import java.awt.Image;

/**
 * ImageLabel that is part of a TextNodeView.
 *
 * @see com.obdelio.xmledit.styledview
 */
public class ImageLabelTVP extends ImageLabel
    implements TextNodeViewPart
{
    /**
     * Set only by the constructor; getView and getTextNodeView both return it.
     */
    private TextNodeView view;

    public ImageLabelTVP(Style style, Image image, TextNodeView view) {
        super(style, image);
        this.view = view;
    }

    // --------------------------------------------------------------------
    // TextNodeViewPart
    // --------------------------------------------------------------------

    public NodeView getView() {
        return view;
    }

    public TextNodeView getTextNodeView() {
        return view;
    }

    // --------------------------------------------------------------------
    // Object
    // --------------------------------------------------------------------

    public String toString() {
        // Identifies the gadget by the text node model, as ImageLabelTVP_ followed by the node's
        // string form.
        return "ImageLabelTVP_" + view.getModel();
    }
}
