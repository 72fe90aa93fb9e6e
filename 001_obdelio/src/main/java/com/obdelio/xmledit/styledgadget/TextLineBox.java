package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.styled.Style;

/**
 * A box whose content is a multiline text.
 * The base lines of the text are accessible with
 * {@link TextLines#getFirstBaseLine()} and
 * {@link TextLines#getLastBaseLine()}.
 */
public abstract class TextLineBox extends Box implements TextLines {
    /**
     * Creates a text line box with the default style.
     */
    protected TextLineBox() {
        super();
    }

    /**
     * Creates a text line box with the specified style.
     *
     * @param style style of the text line box
     */
    protected TextLineBox(Style style) {
        super(style);
    }

    //------------------------------------------------------------------

    public void refresh() {
        // Size and both baselines are saved before relayout. If none of them change, repainting
        // this box is enough. Otherwise the parent must lay out again, because siblings may align
        // on these baselines. Without a parent, nothing more is done.
        int oldWidth = this.width;
        int oldHeight = this.height;
        int oldFirstBaseLine = getFirstBaseLine();
        int oldLastBaseLine = getLastBaseLine();

        relayout(true);

        if (this.width == oldWidth &&
            this.height == oldHeight &&
            getFirstBaseLine() == oldFirstBaseLine &&
            getLastBaseLine() == oldLastBaseLine) {
            repaint(0, 0, this.width, this.height, true);
        } else if (parent != null) {
            parent.paintRelayout(this,
                oldWidth, oldHeight, GadgetContainer.Side.NONE, -1);
        }
    }
}
