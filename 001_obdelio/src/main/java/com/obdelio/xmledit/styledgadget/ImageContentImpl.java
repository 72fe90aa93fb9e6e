/*
 * Holds one image and its role and routes sizing and painting by role. A VIEW image is measured
 * and drawn directly through AWT with no observer; placeholder and error images go through
 * ImageResource. Shared placeholder and error instances are created on first use from bundled
 * resources.
 */
package com.obdelio.xmledit.styledgadget;

import com.obdelio.guiutil.ImageResource;

import java.awt.Graphics;
import java.awt.Image;

public
class ImageContentImpl implements ImageContent
{
    public final Image image;
    public final Role role;

    protected String description;

    public ImageContentImpl(Image image, Role role)
    {
        this.image = image;
        this.role = role;
    }

    public Role getRole()
    {
        return role;
    }

    public Image getImageView()
    {
        // Only VIEW content exposes its image; placeholder and error content returns null.
        return (role == Role.VIEW) ? image : null;
    }

    public int getContentWidth()
    {
        // AWT's getWidth(null) returns -1 while an image's width is not yet known.
        return (role == Role.VIEW) ? image.getWidth(null)
                                   : ImageResource.getImageWidth(image);
    }

    public int getContentHeight()
    {
        return (role == Role.VIEW) ? image.getHeight(null)
                                   : ImageResource.getImageHeight(image);
    }

    /*
     * Description.
     */

    public void setImageDescription(String description)
    {
        this.description = description;
    }

    public String getImageDescription()
    {
        return description;
    }

    /*
     * Paint.
     */

    public void paintContent(Graphics graphics, int x, int y)
    {
        if (role == Role.VIEW) {
            graphics.drawImage(image, x, y, null);
        } else {
            ImageResource.drawImage(graphics, image, x, y);
        }
    }

    public void dispose()
    {
        // NOP
    }

    /*
     * Shared instances.
     */

    private static ImageContentImpl PLACEHOLDER_CONTENT;
    private static ImageContentImpl ERROR_CONTENT;

    public static final
    ImageContentImpl getPlaceholderContent()
    {
        // Created on first call and returned afterwards. Every caller shares the same instance, so
        // a description set on it is shared too.
        if (PLACEHOLDER_CONTENT == null) {
            PLACEHOLDER_CONTENT = new ImageContentImpl(
                    ImageResource.get(ImageContentImpl.class, "image.png"),
                    ImageContent.Role.PLACEHOLDER);
        }
        return PLACEHOLDER_CONTENT;
    }

    public static final
    ImageContentImpl getErrorContent()
    {
        if (ERROR_CONTENT == null) {
            ERROR_CONTENT = new ImageContentImpl(
                    ImageResource.get(ImageContentImpl.class, "no-image.png"),
                    ImageContent.Role.ERROR);
        }
        return ERROR_CONTENT;
    }
}
