package com.obdelio.xmledit.cssext;

import com.obdelio.xml.doc.Element;

import java.net.URL;

/**
 * Where the image of an image viewport comes from, as filled by
 * {@link ImageViewportGadget#setImageContentSource}. At most one of imageURL, imageBytes and
 * imageElement is set; none when there is no image.
 */
public class ImageContentSource
{
    public URL imageURL;
    /** The location as written in the document, when imageURL comes from it. May be null. */
    public String imageLocation;

    /** Decoded (and gunzipped) image data. */
    public byte[] imageBytes;
    /** The size of the gzipped data imageBytes comes from; -1 if it was not gzipped. */
    public int gzipImageByteCount = -1;

    /** An element which is the image, e.g. SVG. */
    public Element imageElement;

    public ImageContentSource()
    {
    }

    public boolean hasImage()
    {
        return (imageURL != null || imageBytes != null || imageElement != null);
    }
}
