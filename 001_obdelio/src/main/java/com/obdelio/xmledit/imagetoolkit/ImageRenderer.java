package com.obdelio.xmledit.imagetoolkit;

import com.obdelio.xml.doc.Element;

import java.awt.Image;
import java.net.URL;

/**
 * Used by an ObdeLio XML Editor to display images.
 * <p>
 * An ObdeLio XML Editor application obtains a specialized ImageRenderer for
 * a specific image given by its location, data and content type or simply
 * given by its content from {@link ImageToolkit ImageToolkit}.
 * <p>
 * An ObdeLio XML Editor application then uses this specialized ImageRenderer
 * to turn the actual image it knows by location, or by data and content 
 * type, or by content into an java.awt.Image.
 *
 */
public interface ImageRenderer
{
    /**
     * @param preserveAspectRatio true to preserve aspect ratio if width and
     * height have the same type i.e. if both of them are FIT or both
     * of them are MAX.
     * @param hiQuality true to get a hi quality image (slower).
     * @return the created java.awt.Image. null if not supported.
     */
    Image createImage(URL source,
                      double width, SizeType widthType, 
                      double height, SizeType heightType, 
                      boolean preserveAspectRatio, boolean hiQuality)
        throws Exception;

    /**
     * Same as
     * {@link #createImage(URL,double,SizeType,double,SizeType,boolean,boolean)}
     * except that image's data is given in input.
     *
     * @param data the image to turn into a java.awt.Image.
     * @param contentType the MIME type of data.
     * @param source the URL from which data has been obtained. Can be used
     * to resolve base URLs in (e.g. in SVG).
     */
    Image createImage(byte[] data, String contentType, URL source,
                      double width, SizeType widthType, 
                      double height, SizeType heightType, 
                      boolean preserveAspectRatio, boolean hiQuality)
        throws Exception;

    /**
     * Same as
     * {@link #createImage(URL,double,SizeType,double,SizeType,boolean,boolean)}
     * except that image is given as an SVG element.
     *
     * @param svg the image to turn into a java.awt.Image.
     */
    Image createImage(Element svg,
                      double width, SizeType widthType, 
                      double height, SizeType heightType, 
                      boolean preserveAspectRatio, boolean hiQuality)
        throws Exception;

    /**
     * Used to get the size of an image.
     *
     * @return the width and height of source in the first and second array
     * element, or null if not supported.
     */
    int[] getImageSize(URL source) throws Exception;

    /**
     * @return the width and height of source in the first and second array
     * element, or null if not supported.
     */
    int[] getImageSize(byte[] data, String contentType, URL source)
        throws Exception;

    /**
     * @return the width and height of svg in the first and second array
     * element, or null if not supported.
     */
    int[] getImageSize(Element svg) throws Exception;
}
