/*
 * Placeholder image content: the stock "image" icon with a file extension drawn in blue across its
 * lower right. layoutContent works out the size at construction, and paintContent draws within
 * that size using the same geometry. dispose has nothing to release.
 */
package com.obdelio.xmledit.cssext;

import com.obdelio.guiutil.ImageResource;
import com.obdelio.xmledit.styled.StockImage;
import com.obdelio.xmledit.styledgadget.ImageContent;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;

final class PlaceholderImageContent extends ImageContentBase
{
    public final String extension;

    public PlaceholderImageContent(String extension, ImageViewportVP viewport)
    {
        super(viewport);

        this.extension = extension;
        layoutContent();
    }

    public ImageContent.Role getRole()
    {
        return ImageContent.Role.PLACEHOLDER;
    }

    protected void layoutContent()
    {
        // Image + extension label.

        Image image = StockImage.get("image");
        int w = ImageResource.getImageWidth(image);
        int h = ImageResource.getImageHeight(image);

        Font font = getFont(3, 0);
        FontMetrics fontMetrics = imageViewport.getFontMetrics(font);
        int sw = fontMetrics.stringWidth(extension);

        // The text starts at the middle of the icon, so the width is half the icon plus the text,
        // e.g. a 32x32 icon and 20 px text give width 36 and, with ascent 10 and descent 3, height
        // max(32, 4 + 13) = 32.
        this.width = w/2 + sw;
        this.height = Math.max(h, h/8 +
                               fontMetrics.getAscent() + fontMetrics.getDescent());
    }

    public void paintContent(Graphics g0, int x, int y)
    {
        // A clipped, translated copy of the graphics keeps drawing inside the content box; it is
        // disposed in the finally block.
        Graphics2D g2 = (Graphics2D) g0.create(x, y, width, height);

        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                RenderingHints.VALUE_ANTIALIAS_ON);

            // Image.

            Image image = StockImage.get("image");
            ImageResource.getImageWidth(image);
            int h = ImageResource.getImageHeight(image);

            int dx = 0;

            // The icon is aligned to the bottom edge.
            int dy = height - h;
            ImageResource.drawImage(g2, image, dx, dy);

            // Extension.

            Font font = getFont(3, 0);
            FontMetrics fontMetrics = g2.getFontMetrics(font);
            int sw = fontMetrics.stringWidth(extension);

            g2.setFont(font);
            g2.setColor(Color.blue);
            // The text is right-aligned, with its baseline raised h/8 plus the descent above the
            // bottom, which matches the height reserved in layoutContent.
            g2.drawString(extension,
                          width - sw,
                          height - h/8 - fontMetrics.getDescent());
        } finally {
            g2.dispose();
        }
    }

    public void dispose()
    { }
}
