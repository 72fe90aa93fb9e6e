package com.obdelio.xmledit.cssext;

import java.awt.Image;
import java.net.URL;

/**
 * What a BoxedImageContent shows about an image.
 */
final class ImageContentInfo
{
    /** The size of the image, in pixels. */
    public final int width;
    public final int height;

    /** May be null. */
    public final Image thumbnail;

    /** Names the image, e.g. its file name. May be null. */
    public final String label;

    /** May be null (image not loaded from a URL). */
    public final URL url;

    public ImageContentInfo(int width, int height, Image thumbnail, String label, URL url)
    {
        this.width = width;
        this.height = height;
        this.thumbnail = thumbnail;
        this.label = label;
        this.url = url;
    }
}
