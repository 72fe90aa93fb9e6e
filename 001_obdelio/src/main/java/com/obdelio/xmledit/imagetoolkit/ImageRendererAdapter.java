/*
 * Base ImageRenderer whose createImage methods all return null and whose getImageSize methods each
 * render the image at its natural size and read that image's width and height. A subclass that
 * overrides only createImage, as the external toolkit's renderer does, thereby gets image sizing
 * too; a plain adapter yields null for every size.
 */
package com.obdelio.xmledit.imagetoolkit;

import com.obdelio.xml.doc.Element;

import java.awt.Image;
import java.net.URL;

/**
 * Implements {@link ImageRenderer ImageRenderer} by doing nothing.
 *
 */
public class ImageRendererAdapter implements ImageRenderer
{
    @Override
    public Image createImage(URL source,
                             double width, SizeType widthType,
                             double height, SizeType heightType,
                             boolean preserveAspectRatio, boolean hiQuality)
        throws Exception
    {
        return null;
    }

    @Override
    public Image createImage(byte[] data, String contentType, URL source,
                             double width, SizeType widthType,
                             double height, SizeType heightType,
                             boolean preserveAspectRatio, boolean hiQuality)
        throws Exception
    {
        return null;
    }

    @Override
    public Image createImage(Element svg,
                             double width, SizeType widthType,
                             double height, SizeType heightType,
                             boolean preserveAspectRatio, boolean hiQuality)
        throws Exception
    {
        return null;
    }

    @Override
    public int[] getImageSize(URL source)
        throws Exception
    {
        // Zero with SizeType.NONE in both directions asks for no scaling, so the size reported is
        // the image's own.
        Image image = createImage(source, 0d, SizeType.NONE, 
                                  0d, SizeType.NONE, 
                                  false, false);
        return getSize(image);
    }

    @Override
    public int[] getImageSize(byte[] data, String contentType, URL source)
        throws Exception
    {
        Image image = createImage(data, contentType, source, 
                                  0d, SizeType.NONE, 
                                  0d, SizeType.NONE, 
                                  false, false);
        return getSize(image);
    }

    @Override
    public int[] getImageSize(Element svg)
        throws Exception
    {
        Image image = createImage(svg, 0d, SizeType.NONE, 
                                  0d, SizeType.NONE, 
                                  false, false);
        return getSize(image);
    }

    /**
     * Returns the width and height of image, or null when there is no image.
     */
    private static int[] getSize(Image image)
    {
        if (image == null)
            return null;
        // AWT gives -1 for a dimension not yet known, and that value is returned as is.
        return new int[] { image.getWidth(null), image.getHeight(null) };
    }
}
