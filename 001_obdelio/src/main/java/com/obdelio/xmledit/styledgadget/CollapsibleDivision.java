package com.obdelio.xmledit.styledgadget;

import com.obdelio.guiutil.ImageResource;
import com.obdelio.xmledit.gadget.CollapsibleGadget;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styled.Style;

import java.awt.Graphics;
import java.awt.Image;

/**
 * A division which can be collapsed: then only its first
 * <i>notCollapsibleHead</i> and last <i>notCollapsibleFoot</i> children
 * are shown, with the collapsed image, if any, in place of the others.
 */
public class CollapsibleDivision extends Division implements CollapsibleGadget
{
    protected boolean collapsed;
    protected byte notCollapsibleHead;
    protected byte notCollapsibleFoot;
    protected Image collapsedImage;
    protected Style.TextAlign collapsedImageAlign;

    // Where the collapsed image is painted, in content coordinates.
    private int imageX, imageY;

    public CollapsibleDivision()
    {
        super();
    }

    public CollapsibleDivision(Style style)
    {
        super(style);
    }

    /**
     * A division is collapsible when it has children other than its
     * non-collapsible head and foot.
     */
    public boolean isCollapsible()
    {
        return children.length > notCollapsibleHead + notCollapsibleFoot;
    }

    public void setCollapsed(boolean collapsed)
    {
        this.collapsed = collapsed;
    }

    public boolean isCollapsed()
    {
        return collapsed;
    }

    public void setNotCollapsibleHead(byte count)
    {
        notCollapsibleHead = count;
    }

    public void setNotCollapsibleFoot(byte count)
    {
        notCollapsibleFoot = count;
    }

    public void setCollapsedImage(Image image)
    {
        collapsedImage = image;
    }

    /**
     * Sets the alignment of the collapsed image; null means at the start of
     * the line (left for left-to-right text).
     */
    public void setCollapsedImageAlign(Style.TextAlign align)
    {
        collapsedImageAlign = align;
    }

    protected void layoutContent(int maxWidth, int maxHeight,
                                 boolean layoutChildren)
    {
        if (!collapsed || !isCollapsible()) {
            super.layoutContent(maxWidth, maxHeight, layoutChildren);
            return;
        }

        int headEnd = notCollapsibleHead;
        int footStart = children.length - notCollapsibleFoot;

        // Head, then room for the image, then foot.
        layoutChildren(0, headEnd, maxWidth, layoutChildren);
        int headHeight = (headEnd == 0) ? 0 : height;
        int headWidth = width;

        int imageWidth = 0, imageHeight = 0;
        if (collapsedImage != null) {
            imageWidth = ImageResource.getImageWidth(collapsedImage);
            imageHeight = ImageResource.getImageHeight(collapsedImage);
        }

        int footHeight = 0;
        int footWidth = 0;
        if (footStart < children.length) {
            layoutChildren(footStart, children.length, maxWidth, layoutChildren);
            footHeight = height;
            footWidth = width;
            for (int i = footStart; i < children.length; ++i) {
                children[i].y += headHeight + imageHeight;
            }
        }
        // Hide the collapsed children.
        for (int i = headEnd; i < footStart; ++i) {
            Gadget child = children[i];
            child.x = child.y = child.width = child.height = 0;
        }

        width = Math.max(Math.max(headWidth, footWidth), imageWidth);
        if (maxWidth > 0 && width < maxWidth) {
            width = maxWidth;
        }
        height = Math.max(1, headHeight + imageHeight + footHeight);

        imageY = headHeight;
        Style.TextAlign align = collapsedImageAlign;
        if (align == null) {
            align = (style.direction == Style.Direction.RTL) ?
                Style.TextAlign.RIGHT : Style.TextAlign.LEFT;
        }
        switch (align) {
        case RIGHT:
            imageX = width - imageWidth;
            break;
        case CENTER:
            imageX = (width - imageWidth)/2;
            break;
        default:
            imageX = 0;
            break;
        }
    }

    public void paint(Graphics graphics)
    {
        super.paint(graphics);

        if (collapsed && isCollapsible() && collapsedImage != null) {
            ImageResource.drawImage(graphics, collapsedImage,
                                    style.borderWidth + style.paddingLeft + imageX,
                                    style.borderWidth + style.paddingTop + imageY);
        }
    }
}
