package com.obdelio.xmledit.imagetoolkit;

import com.obdelio.guiutil.AWTUtil;

import java.awt.Image;

public final class ImageToolkitUtil
{
    private ImageToolkitUtil() {}

    /**
     * Attempts to detect a file's image format. The file must be an image.
     *
     * @return the file extensions (the first one is the canonical one) 
     * associated to the image format. null if the image format was not
     * recognized.
     */
    public static String[] detectImageFormat(byte[] data)
    {
        int size = FORMAT_SIGNATURES.length;

        for (int i = 0; i < size; ++i) {
            for (byte[] signature : FORMAT_SIGNATURES[i]) {
                if (match(signature, data)) {
                    return FILE_EXTENSIONS[i];
                }
            }
        }

        return null;
    }

    private static final byte[][][] FORMAT_SIGNATURES = {
        // GIF
        { { 0x47, 0x49, 0x46 } },

        // JPG
        { { (byte) 0xff, (byte) 0xd8, (byte) 0xff } },

        // PNG
        { { (byte) 0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a } },

        // BMP
        { { 0x42, 0x4d } },

        // TIFF
        { { 0x4d, 0x4d }, { 0x49, 0x49 } },

        // WebP
        { {
            // RIFFxxxxWEBP
            0x52, 0x49, 0x46, 0x46, '?', '?', '?', '?', 0x57, 0x45, 0x42, 0x50 
        } },
    };

    private static final String[][] FILE_EXTENSIONS = {
        { "gif" },
        { "jpeg", "jpg" },
        { "png" },
        { "bmp", "dib" },
        { "tiff", "tif" },
        { "webp" },
    };

    // '?' in signature matches any byte.
    public static boolean match(byte[] signature, byte[] data)
    {
        int length = signature.length;

        if (data.length >= length) {
            for (int i = 0; i < length; ++i) {
                byte scb = signature[i];
                byte dcb = data[i];

                if (dcb != scb && scb != '?') {
                    return false;
                }
            }

            return true;
        } else {
            return false;
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    /**
     * Scales img according to width, height and preserveAspectRatio.
     * width/height are allowed to be less or equal to zero.
     *
     * @param width if greater than zero, width used for scaling; otherwise, 
     * the image width is untouched.
     * @param height if greater than zero, height used for scaling; otherwise,
     * the image height is untouched.
     * @return img itself if it does not need to be scaled. Otherwise, a scaled 
     * Image who's width or height are at least one pixel.
     */
    public static Image scaleImage(Image img, double width, SizeType widthType,
                                   double height, SizeType heightType,
                                   boolean preserveAspectRatio, boolean hiQuality)
    {
        int iw = img.getWidth(null);
        int ih = img.getHeight(null);

        if (!(iw > 0 && ih > 0)) {
            // Image size unknown or empty: leave it as is.
            return img;
        }

        double[] size = computeScaledSize(
            iw, ih, width, widthType, height, heightType, preserveAspectRatio);
        if (size == null) {
            // No scaling requested.
            return img;
        }

        // width and height are at least one pixel.
        int width2 = (int) Math.rint(size[0]);
        if (width2 <= 0) { width2 = 1; }

        int height2 = (int) Math.rint(size[1]);
        if (height2 <= 0) { height2 = 1; }

        if (width2 == iw && height2 == ih) {
            return img;
        } else {
            return AWTUtil.getScaledImage(img, width2, height2, hiQuality);
        }
    }

    // @return null if no scaling requested.
    public static double[] computeScaledSize(
                               double iw, double ih,
                               double width, SizeType widthType,
                               double height, SizeType heightType,
                               boolean preserveAspectRatio)
    {
        // Check and convert to pixels.
        double width2 = -1d;
        double height2 = -1d;

        if (width > 0d) {
            switch (widthType) {
            case PIXEL:
                width2 = width;
                break;
            case PERCENT:
                width2 = (width * iw) / 100d;
                break;
            case FIT:
                width2 = width;
                break;
            case MAX:
                width2 = Math.min(iw, width);
                break;
            case NONE:
                // use iw
                break;
            }
        }
        if (height > 0d) {
            switch (heightType) {
            case PIXEL:
                height2 = height;
                break;
            case PERCENT:
                height2 = (height * ih) / 100d;
                break;
            case FIT:
                height2 = height;
                break;
            case MAX:
                height2 = Math.min(ih, height);
                break;
            case NONE:
                // use ih
                break;
            }
        }

        double fitWidth = -1d;
        double fitHeight = -1d;

        if (width2 <= 0d) {
            if (height2 <= 0d) {
                // Incomplete scaling information.
                return null;
            }
            double scale = height2 / ih;
            fitWidth = Math.rint(iw * scale);
            fitHeight = Math.rint(ih * scale);
        } else if (height2 <= 0d) {
            double scale = width2 / iw;
            fitWidth = Math.rint(iw * scale);
            fitHeight = Math.rint(ih * scale);
        } else if ((widthType == SizeType.FIT && heightType == SizeType.FIT) ||
                   (widthType == SizeType.MAX && heightType == SizeType.MAX)) {
            if (preserveAspectRatio) {
                double scale = Math.min(width2 / iw, height2 / ih);
                fitWidth = Math.rint(iw * scale);
                fitHeight = Math.rint(ih * scale);
            } else {
                fitWidth = width2;
                fitHeight = height2;
            }
        } else {
            fitWidth = width2;
            fitHeight = height2;
        }

        return new double[] { fitWidth, fitHeight };
    }
}
