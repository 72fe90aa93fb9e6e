package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.styled.Style;

/**
 * A container box whose content is a multiline text.
 * The base lines of the text are accessible with
 * {@link TextLines#getFirstBaseLine()} and
 * {@link TextLines#getLastBaseLine()}.
 */
public abstract class TextLineContainerBox
extends ContainerBox implements TextLines {
    /**
     * Base line of first line of text.
     * -1 when not set.
     */
    protected int firstBaseLine = -1;

    /**
     * Base line of last line of text.
     * -1 when not set.
     */
    protected int lastBaseLine = -1;

    /**
     * Creates a text line container box with the default style.
     */
    protected TextLineContainerBox() {
        super();
    }

    /**
     * Creates a text line container box with the specified style.
     *
     * @param style style of the text line container box
     */
    protected TextLineContainerBox(Style style) {
        super(style);
    }

    //------------------------------------------------------------------

    public int getFirstBaseLine() {
        // -1 until set; layout keeps -1 unchanged.
        return firstBaseLine;
    }

    public int getLastBaseLine() {
        return lastBaseLine;
    }

    //------------------------------------------------------------------

    public void refresh() {
        // The fields are copied before relayout can change them. The comparison decides between a
        // local repaint and a relayout by the parent.
        int oldWidth = this.width;
        int oldHeight = this.height;
        int oldFirstBaseLine = this.firstBaseLine;
        int oldLastBaseLine = this.lastBaseLine;

        relayout(true);

        if (this.width == oldWidth &&
            this.height == oldHeight &&
            this.firstBaseLine == oldFirstBaseLine &&
            this.lastBaseLine == oldLastBaseLine) {
            repaint(0, 0, this.width, this.height, true);
        } else if (parent != null) {
            parent.paintRelayout(this,
                oldWidth, oldHeight, GadgetContainer.Side.NONE, -1);
        }
    }

    //------------------------------------------------------------------

    @Override
    public void layout(int maxWidth, int maxHeight, boolean full) {
        super.layout(maxWidth, maxHeight, full);

        // The baselines are shifted by the top border and padding, the same offset TextLabel adds.
        // -1 is left as is so it still means "not set".
        if (firstBaseLine >= 0) {
            firstBaseLine += style.borderWidth + style.paddingTop;
        }

        if (lastBaseLine >= 0) {
            lastBaseLine += style.borderWidth + style.paddingTop;
        }
    }

    @Override
    public void paintRelayout(Gadget child, int oldChildWidth, int oldChildHeight,
    GadgetContainer.Side side, int length) {
        // Same check as refresh, after a child changed. This box repaints itself if its size and
        // baselines stayed the same. Otherwise the change goes up to its own parent.
        int oldWidth = this.width;
        int oldHeight = this.height;
        int oldFirstBaseLine = this.firstBaseLine;
        int oldLastBaseLine = this.lastBaseLine;

        relayout(false);

        if (this.width == oldWidth &&
            this.height == oldHeight &&
            this.firstBaseLine == oldFirstBaseLine &&
            this.lastBaseLine == oldLastBaseLine) {
            repaint(0, 0, this.width, this.height, true);
        } else if (parent != null) {
            parent.paintRelayout(this, oldWidth, oldHeight,
                GadgetContainer.Side.NONE, -1);
        }
    }
}
