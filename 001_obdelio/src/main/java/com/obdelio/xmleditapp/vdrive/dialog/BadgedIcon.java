package com.obdelio.xmleditapp.vdrive.dialog;

import com.obdelio.guiutil.ImageResource;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.Icon;

/**
 * An image with a smaller image, the badge (a lock, for instance), drawn over it.
 */
public class BadgedIcon implements Icon {
    private final Image image;
    private final Image badge;
    private final int badgeX;
    private final int badgeY;

    /**
     * The badge is drawn at the bottom right corner of image.
     */
    public BadgedIcon(Image image, Image badge) {
        this(image, badge,
             ImageResource.getImageWidth(image) - ImageResource.getImageWidth(badge),
             ImageResource.getImageHeight(image) - ImageResource.getImageHeight(badge));
    }

    /**
     * The badge is drawn at (badgeX, badgeY) relative to the top left corner of image.
     */
    public BadgedIcon(Image image, Image badge, int badgeX, int badgeY) {
        this.image = image;
        this.badge = badge;
        this.badgeX = badgeX;
        this.badgeY = badgeY;
    }

    public int getIconWidth() {
        return ImageResource.getImageWidth(image);
    }

    public int getIconHeight() {
        return ImageResource.getImageHeight(image);
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        g.drawImage(image, x, y, getIconWidth(), getIconHeight(), c);
        g.drawImage(badge, x + badgeX, y + badgeY, ImageResource.getImageWidth(badge),
                    ImageResource.getImageHeight(badge), c);
    }
}
