/*
 * Shows a single image at its own size and gives back a fixed tool tip wherever the pointer is.
 */
package com.obdelio.xmledit.styledgadget;

import com.obdelio.guiutil.ImageResource;
import com.obdelio.xmledit.styled.Style;

import java.awt.Graphics;
import java.awt.Image;

public class ImageLabel extends Box
{
    private Image image;

    private String toolTip;

    public ImageLabel()
    {
        this(DEFAULT_STYLE, null);
    }

    public ImageLabel(Style style)
    {
        this(style, null);
    }

    public ImageLabel(Style style, Image image)
    {
        super(style);
        setImage(image);
    }

    public void setImage(Image image)
    {
        // A null image falls back to the bundled image.png resource.
        if (image == null) {
            image = ImageResource.get(ImageLabel.class, "image.png");
        }

        this.image = image;
    }

    public Image getImage()
    {
        return image;
    }

    public void setToolTip(String toolTip)
    {
        this.toolTip = toolTip;
    }

    @Override public
    String getToolTip(int x, int y)
    {
        return toolTip;
    }

    @Override protected
    void layoutContent(int maxWidth, int maxHeight, boolean layoutChildren)
    {
        // Size comes only from the image; maxWidth and maxHeight are not used.
        width = ImageResource.getImageWidth(image);
        height = ImageResource.getImageHeight(image);
    }

    @Override protected
    void paintContent(Graphics graphics)
    {
        // Drawn at the content origin.
        ImageResource.drawImage(graphics, image, 0, 0);
    }

}
