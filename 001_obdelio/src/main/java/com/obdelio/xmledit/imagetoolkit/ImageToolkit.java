package com.obdelio.xmledit.imagetoolkit;

import com.obdelio.xml.doc.Element;

import java.io.File;
import java.net.URL;

/**
 * Used by an ObdeLio XML Editor to render (i.e. to load and display) images.
 * <p>
 * An ObdeLio XML Editor application obtains a specialized ImageRenderer for
 * a specific image given by its location, data (and content type) or content
 * from ImageToolkit.
 *
 */
public interface ImageToolkit
{
    /**
     * @return a non-empty string.
     */
    String getName();

    /**
     * @return possibly null.
     */
    String getDescription();

    /**
     * Creates an ImageRenderer able to render an image at source.
     *
     * @return null if not supported.
     */
    ImageRenderer getImageRenderer(URL source);

    /**
     * Same as {@link #getImageRenderer(java.net.URL)} except that image's data
     * and content type are given in input.
     *
     * @param contentType the MIME type of data.
     * @return null if not supported.
     */
    ImageRenderer getImageRenderer(byte[] data, String contentType);

    /**
     * Same as {@link #getImageRenderer(java.net.URL)} except that image's
     * content is given as an SVG element.
     *
     * @return null if not supported.
     */
    ImageRenderer getImageRenderer(Element svg);

    /**
     * Creates an ImageConverter able to convert an image at infile to
     * outfile.
     *
     * @return null if not supported.
     */
    ImageConverter getImageConverter(File infile, File outfile);
}
