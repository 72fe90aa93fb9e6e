/*
 * Loads PNG images bundled beside this class by subpath, passing optional fromColor and toColor
 * through to ImageResource, and returns the bundled no-image-small.png when the requested image
 * comes back null.
 */
package com.obdelio.xmledit.styled;

import com.obdelio.guiutil.ImageResource;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;

public final class StockImage {
    private StockImage() {
    }

    public static Image get(String subpath) {
        return get(subpath, null, null);
    }

    public static Image get(String subpath, Color fromColor) {
        return get(subpath, fromColor, null);
    }

    /**
     * The .png suffix is appended here, so callers pass the subpath without it.
     */
    public static Image get(String subpath, Color fromColor, Color toColor) {
        BufferedImage image = ImageResource.get(StockImage.class,
                                                subpath+".png",
                                                fromColor, toColor);
        if (image == null) {
            image = ImageResource.get(StockImage.class,
                                      "no-image-small.png");
        }

        return image;
    }
}
