/*
 * Border that draws an optional icon at the left edge, centered vertically, and takes exactly the
 * icon's width as its left inset so the text starts after the icon; with no icon it draws nothing
 * and takes no space.
 */
package com.obdelio.xmleditext.xhtml.form;

import com.obdelio.guiutil.ImageResource;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

final class InputFieldBorder extends AbstractBorder
{
    public final Image icon;
        // Nullable.

    public InputFieldBorder(Image icon)
    {
        this.icon = icon;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int w, int h)
    {
        if (icon != null) {
            // Example: a border height of 20 and an icon 16 high give iy = y + 2.
            int iy = y + (h-ImageResource.getImageHeight(icon))/2;
            ImageResource.drawImage(g, icon, x, iy);
        }
    }

    @Override
    public Insets getBorderInsets(Component c)
    {
        int left = 0;

        if (icon != null) {
            left = ImageResource.getImageWidth(icon);
        }

        return new Insets(0, left, 0, 0);
    }
}
