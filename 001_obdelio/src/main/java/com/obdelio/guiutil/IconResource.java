package com.obdelio.guiutil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.net.URL;
import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * An icon loaded from a resource of a class or from a URL, drawn at its
 * logical size (see {@link ImageResource}).
 * <p>When the image cannot be loaded, {@link #image} is null and the icon
 * paints nothing.
 */
public class IconResource extends ImageIcon
{
    /**
     * The image of this icon; null if it could not be loaded.
     */
    public final Image image;

    public IconResource(Class<?> cls, String name)
    {
        this(ImageResource.get(cls, name));
    }

    /**
     * See {@link ImageResource#get(Class, String, Color, Color)}.
     */
    public IconResource(Class<?> cls, String name, Color foreground,
                        Color background)
    {
        this(ImageResource.get(cls, name, foreground, background));
    }

    public IconResource(URL url)
    {
        this((url == null)? null : ImageResource.get(url));
    }

    public IconResource(Image image)
    {
        this.image = image;
        if (image != null) {
            setImage(image);
        }
    }

    @Override
    public int getIconWidth()
    {
        return (image == null)? 0 : ImageResource.getImageWidth(image);
    }

    @Override
    public int getIconHeight()
    {
        return (image == null)? 0 : ImageResource.getImageHeight(image);
    }

    @Override
    public synchronized void paintIcon(Component c, Graphics g, int x, int y)
    {
        if (image != null) {
            ImageResource.drawImage(g, image, x, y);
        }
    }

    /**
     * Returns the grayed version of this icon.
     */
    public IconResource createDisabledIcon()
    {
        return new IconResource((image == null)? null :
                                ImageResource.createDisabledImage(image));
    }

    /**
     * Gives <code>button</code> the grayed version of <code>icon</code> as
     * its disabled icon. Does nothing unless <code>icon</code> is an
     * IconResource.
     */
    public static void setDisabledIcon(AbstractButton button, Icon icon)
    {
        if (icon instanceof IconResource) {
            button.setDisabledIcon(((IconResource) icon).createDisabledIcon());
        }
    }

    public static void setDisabledSelectedIcon(AbstractButton button,
                                               Icon icon)
    {
        if (icon instanceof IconResource) {
            button.setDisabledSelectedIcon(
                ((IconResource) icon).createDisabledIcon());
        }
    }
}
