package com.obdelio.xmledit.cssext;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xmledit.imagetoolkit.ImageToolkitUtil;
import com.obdelio.xmledit.imagetoolkit.ImageToolkits;
import com.obdelio.xmledit.imagetoolkit.SizeType;
import com.obdelio.xmledit.styledgadget.ImageContent;
import com.obdelio.xmledit.styledgadget.ImageContentImpl;

import java.awt.Image;
import java.net.URL;

/**
 * Builds the ImageContent of an ImageViewportVP according to its mode: the image itself
 * (IMAGE), or a box having the size of the scaled image and showing a thumbnail (THUMBNAIL) or
 * just labels (BOX). The source is filled by ImageViewportGadget.setImageContentSource.
 * May run on the AsyncImageLoader thread.
 */
final class ImageContentBuilder extends ImageContentSource
{
    public final ImageViewportVP imageViewport;

    /** Scaling requested for the image. */
    public final double width;
    public final SizeType widthType;
    public final double height;
    public final SizeType heightType;
    /** True when the viewport has no width (resp. height) of its own. */
    public final boolean autoWidth;
    public final boolean autoHeight;

    public ImageViewportMode mode = ImageViewportMode.IMAGE;

    /** Used instead of the error icon when the image cannot be built. May be null. */
    public ImageContent fallbackImageContent;

    /** Set by AsyncImageLoader; null when building synchronously. */
    AsyncImageCache imageCache;

    /** The largest side of a thumbnail, before display scaling. */
    public static final int THUMBNAIL_SIZE = 64;

    /** The size of a box when neither the image size nor a pixel size are known. */
    public static final int DEFAULT_BOX_SIZE = 64;

    public ImageContentBuilder(ImageViewportVP imageViewport,
                               double width, SizeType widthType,
                               double height, SizeType heightType,
                               boolean autoWidth, boolean autoHeight)
    {
        this.imageViewport = imageViewport;
        this.width = width;
        this.widthType = widthType;
        this.height = height;
        this.heightType = heightType;
        this.autoWidth = autoWidth;
        this.autoHeight = autoHeight;
    }

    /**
     * Never throws: an image which cannot be built gives the fallback image content or an error
     * content whose description is the reason.
     */
    public ImageContent build()
    {
        if (!hasImage()) {
            return describe((fallbackImageContent != null)? fallbackImageContent :
                            new ImageContentImpl(
                                ImageContentImpl.getPlaceholderContent().image,
                                ImageContent.Role.PLACEHOLDER),
                            Msg.msg("ICB.noImage"));
        }

        try {
            switch (mode) {
            case BOX:
                return buildBox(false);
            case THUMBNAIL:
                return buildBox(true);
            default:
                return buildImage();
            }
        } catch (Throwable e) {
            return errorContent(Msg.msg("ICB.cannotBuild", getLabel(), 
                                        ThrowableUtil.reason(e)));
        }
    }

    private ImageContent buildImage()
        throws Exception
    {
        Image image = createImage(width, widthType, height, heightType,
                                  imageViewport.isPreserveAspectRatio(),
                                  imageViewport.isSmooth());
        if (image == null) {
            // No image toolkit renders this format.
            String extension = getExtension();
            if (extension == null) {
                return errorContent(Msg.msg("ICB.unsupportedFormat", getLabel()));
            }
            return describe(new PlaceholderImageContent(extension, imageViewport),
                            Msg.msg("ICB.unsupportedFormat", getLabel()));
        }

        ImageContentImpl content = 
            new ImageContentImpl(image, ImageContent.Role.VIEW);
        content.setImageDescription((imageLocation != null)? imageLocation : getLabel());
        return content;
    }

    private ImageContent buildBox(boolean thumbnail)
        throws Exception
    {
        int[] size = getImageSize();
        double[] boxSize = getBoxSize(size);

        ImageContentInfo info = null;
        if (size != null) {
            Image image = null;
            if (thumbnail) {
                // The thumbnail fits the box, less its frame and padding.
                double[] box = (boxSize != null)? 
                    boxSize : new double[] { size[0], size[1] };
                double side = Math.min(AWTUtil.px(THUMBNAIL_SIZE), 
                                       Math.min(box[0], box[1]) - 4);
                if (side >= 1) {
                    image = createImage(side, SizeType.FIT, side, SizeType.FIT, 
                                        true, true);
                }
            }

            info = new ImageContentInfo(size[0], size[1], image, getLabel(), imageURL);
        }

        return describe(new BoxedImageContent(boxSize, info, imageViewport), 
                        getLabel());
    }

    /**
     * The size of the image once scaled as requested; null for the image's own size. When the
     * image size is unknown, pixel sizes are used, else DEFAULT_BOX_SIZE.
     */
    double[] getBoxSize(int[] imageSize)
    {
        if (imageSize != null) {
            return ImageToolkitUtil.computeScaledSize(
                imageSize[0], imageSize[1], width, widthType, height, heightType,
                imageViewport.isPreserveAspectRatio());
        }

        double defaultSize = AWTUtil.px(DEFAULT_BOX_SIZE);
        return new double[] {
            (!autoWidth && widthType == SizeType.PIXEL && width > 0)? width : defaultSize,
            (!autoHeight && heightType == SizeType.PIXEL && height > 0)? height : defaultSize
        };
    }

    private ImageContent errorContent(String reason)
    {
        ImageContent content = fallbackImageContent;
        if (content == null) {
            // The shared error content is not modified.
            content = new ImageContentImpl(ImageContentImpl.getErrorContent().image,
                                           ImageContent.Role.ERROR);
        }
        return describe(content, reason);
    }

    private static ImageContent describe(ImageContent content, String description)
    {
        content.setImageDescription(description);
        return content;
    }

    // ---

    private Image createImage(double w, SizeType wType, double h, SizeType hType,
                              boolean preserveAspectRatio, boolean smooth)
        throws Exception
    {
        if (imageURL != null) {
            if (imageCache != null) {
                return imageCache.getImage(imageURL, w, wType, h, hType, 
                                           preserveAspectRatio, smooth);
            }
            return ImageToolkits.createImage(imageURL, w, wType, h, hType,
                                             preserveAspectRatio, smooth);
        } else if (imageBytes != null) {
            return ImageToolkits.createImage(imageBytes, null, getBaseURL(),
                                             w, wType, h, hType, 
                                             preserveAspectRatio, smooth);
        } else {
            return ImageToolkits.createImage(imageElement, w, wType, h, hType,
                                             preserveAspectRatio, smooth);
        }
    }

    /**
     * Returns null if no image toolkit renders this image.
     */
    private int[] getImageSize()
        throws Exception
    {
        if (imageURL != null) {
            if (imageCache != null) {
                return imageCache.getImageSize(imageURL);
            }
            return ImageToolkits.getImageSize(imageURL);
        } else if (imageBytes != null) {
            return ImageToolkits.getImageSize(imageBytes, null, getBaseURL());
        } else {
            return ImageToolkits.getImageSize(imageElement);
        }
    }

    private URL getBaseURL()
    {
        return imageViewport.getElement().getBaseURL();
    }

    /**
     * The upper-case format of the image, e.g. "TIFF"; null if unknown.
     */
    String getExtension()
    {
        String extension = null;

        if (imageURL != null) {
            if (!URLUtil.isDataURL(imageURL)) {
                extension = URLUtil.getExtension(imageURL);
            }
        } else if (imageBytes != null) {
            String[] formats = ImageToolkits.detectImageFormat(imageBytes);
            if (formats != null && formats.length > 0) {
                extension = formats[0];
            }
        } else {
            extension = imageElement.getLocalName();
        }

        return (extension == null || extension.length() == 0)? 
            null : extension.toUpperCase();
    }

    /**
     * Names the image: the file name of its URL, else a description between brackets (which
     * BoxedImageContent never shortens).
     */
    String getLabel()
    {
        if (imageURL != null) {
            if (URLUtil.isDataURL(imageURL)) {
                return Msg.msg("ICB.dataURL");
            }
            String name = URLUtil.getBaseName(imageURL);
            return (name == null || name.length() == 0)? 
                URLUtil.toLabel(imageURL) : name;
        } else if (imageBytes != null) {
            String size = FileUtil.formatFileSize(imageBytes.length);
            if (gzipImageByteCount >= 0) {
                return Msg.msg("ICB.gzippedBytes", size, 
                               FileUtil.formatFileSize(gzipImageByteCount));
            }
            return Msg.msg("ICB.bytes", size);
        } else {
            return "[" + imageElement.getName() + "]";
        }
    }
}
