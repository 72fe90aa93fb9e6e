package com.obdelio.xmledit.cssext;

import com.obdelio.xmledit.styledgadget.ImageContent;

import java.awt.Font;
import java.awt.Image;

/**
 * Base of the image contents drawn by code rather than holding an image. Subclasses compute
 * width and height in layoutContent.
 */
abstract class ImageContentBase implements ImageContent
{
    protected final ImageViewportVP imageViewport;

    protected int width;
    protected int height;

    protected String description;

    protected ImageContentBase(ImageViewportVP imageViewport)
    {
        this.imageViewport = imageViewport;
    }

    /**
     * Sets width and height.
     */
    protected abstract void layoutContent();

    /**
     * Returns the font of the image viewport with the specified style (Font.PLAIN, BOLD, ITALIC)
     * and its size increased by sizeDelta points (at least 1 point).
     */
    protected Font getFont(int style, int sizeDelta)
    {
        Font font = imageViewport.getStyle().fontSpec.font;
        float size = Math.max(1f, font.getSize2D() + sizeDelta);
        return font.deriveFont(style, size);
    }

    /**
     * There is no image to view: always returns null.
     */
    public Image getImageView()
    {
        return null;
    }

    public int getContentWidth()
    {
        return width;
    }

    public int getContentHeight()
    {
        return height;
    }

    public void setImageDescription(String description)
    {
        this.description = description;
    }

    public String getImageDescription()
    {
        return description;
    }
}
