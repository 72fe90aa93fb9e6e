package com.obdelio.guiutil;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import javax.imageio.ImageIO;
import javax.swing.GrayFilter;

/**
 * Loads images which are resources of classes or found at URLs.
 * <p>When the display is scaled by 150% or more and resource
 * <i>name</i><tt>@x2.png</tt> exists next to <i>name</i><tt>.png</tt>, the
 * double size image is loaded instead. Such images are drawn at half their
 * size by {@link #drawImage} and measured at half their size by
 * {@link #getImageWidth} and {@link #getImageHeight}.
 */
public final class ImageResource
{
    private ImageResource() {}

    private static final Set<Image> doubleSizeImages =
        Collections.synchronizedSet(Collections.newSetFromMap(
            new WeakHashMap<Image, Boolean>()));

    private static final Map<URL, BufferedImage> cache =
        Collections.synchronizedMap(new WeakHashMap<URL, BufferedImage>());

    /**
     * Returns the image which is resource <code>name</code> of
     * <code>cls</code>, or null if it cannot be loaded.
     */
    public static BufferedImage get(Class<?> cls, String name)
    {
        if (AWTUtil.getDisplayScaling() >= 150) {
            URL url = cls.getResource(name);
            if (url != null) {
                URL url2 = insertAtX2(url);
                if (url2 != url) {
                    BufferedImage image = get(url2);
                    if (image != null) {
                        doubleSizeImages.add(image);
                        return image;
                    }
                }
            }
        }

        URL url = cls.getResource(name);
        return (url == null)? null : get(url);
    }

    /**
     * Same as {@link #get(Class, String)}, except that the opaque pixels of
     * the image are painted using <code>foreground</code> (when not null)
     * and its transparent pixels using <code>background</code> (when not
     * null). Used to give template icons the colors of the current theme.
     */
    public static BufferedImage get(Class<?> cls, String name, Color foreground,
                            Color background)
    {
        BufferedImage image = get(cls, name);
        if (image == null || (foreground == null && background == null)) {
            return image;
        }

        BufferedImage colored = AWTUtil.toBufferedImage(
            image, BufferedImage.TYPE_INT_ARGB);
        int fg = (foreground == null)? 0 : (foreground.getRGB() & 0xFFFFFF);
        int bg = (background == null)? 0 : (background.getRGB() | 0xFF000000);
        for (int y = colored.getHeight() - 1; y >= 0; --y) {
            for (int x = colored.getWidth() - 1; x >= 0; --x) {
                int argb = colored.getRGB(x, y);
                int alpha = argb >>> 24;
                if (alpha == 0) {
                    if (background != null) {
                        colored.setRGB(x, y, bg);
                    }
                } else if (foreground != null) {
                    colored.setRGB(x, y, (alpha << 24) | fg);
                }
            }
        }

        if (doubleSizeImages.contains(image)) {
            doubleSizeImages.add(colored);
        }
        return colored;
    }

    /**
     * Returns the image found at <code>url</code>, or null if it cannot be
     * loaded.
     */
    public static BufferedImage get(URL url)
    {
        BufferedImage image = cache.get(url);
        if (image == null) {
            try {
                image = ImageIO.read(url);
            } catch (IOException ignored) {
                image = null;
            }
            if (image != null) {
                cache.put(url, image);
            }
        }
        return image;
    }

    /**
     * Returns the URL of the double size variant of image
     * <code>url</code>: "@x2" inserted before the extension, e.g.
     * <tt>icons/open@x2.png</tt> for <tt>icons/open.png</tt>. Returns
     * <code>url</code> itself if such a URL cannot be built.
     */
    public static URL insertAtX2(URL url)
    {
        String spec = url.toExternalForm();
        int slash = spec.lastIndexOf('/');
        int dot = spec.lastIndexOf('.');
        int end = spec.length();
        for (char c : new char[] { '?', '#' }) {
            int index = spec.indexOf(c, slash + 1);
            if (index >= 0 && index < end) {
                end = index;
            }
        }
        if (dot <= slash || dot > end) {
            dot = end;
        }
        try {
            return new URL(spec.substring(0, dot) + "@x2" +
                           spec.substring(dot));
        } catch (MalformedURLException ignored) {
            return url;
        }
    }

    // -----------------------------------------------------------------------

    public static boolean isDoubleSizeImage(Image image)
    {
        return doubleSizeImages.contains(image);
    }

    /**
     * Returns a double size image scaled down to its logical size.
     */
    public static Image downscaleDoubleSizeImage(Image image)
    {
        return AWTUtil.getScaledImage(image, getImageWidth(image),
                                      getImageHeight(image), true);
    }

    public static int getImageWidth(Image image)
    {
        int width = image.getWidth(null);
        return isDoubleSizeImage(image)? (width + 1) / 2 : width;
    }

    public static int getImageHeight(Image image)
    {
        int height = image.getHeight(null);
        return isDoubleSizeImage(image)? (height + 1) / 2 : height;
    }

    /**
     * Draws <code>image</code> at its logical size.
     */
    public static void drawImage(Graphics g, Image image, int x, int y)
    {
        if (isDoubleSizeImage(image)) {
            g.drawImage(image, x, y, getImageWidth(image),
                        getImageHeight(image), null);
        } else {
            g.drawImage(image, x, y, null);
        }
    }

    /**
     * Returns the grayed version of <code>image</code> used for disabled
     * components.
     */
    public static Image createDisabledImage(Image image)
    {
        Image disabled = AWTUtil.toBufferedImage(
            GrayFilter.createDisabledImage(image),
            BufferedImage.TYPE_INT_ARGB);
        if (isDoubleSizeImage(image)) {
            doubleSizeImages.add(disabled);
        }
        return disabled;
    }

    /**
     * Returns the mirror image of <code>image</code>.
     */
    public static Image horizontalFlipImage(Image image)
    {
        int width = image.getWidth(null);
        int height = image.getHeight(null);
        BufferedImage flipped =
            new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = flipped.createGraphics();
        g.drawImage(image, width, 0, -width, height, null);
        g.dispose();
        if (isDoubleSizeImage(image)) {
            doubleSizeImages.add(flipped);
        }
        return flipped;
    }

    // -----------------------------------------------------------------------

    /**
     * Appends to <code>buffer</code> an HTML <tt>img</tt> element
     * referencing <code>url</code>. Nothing is appended when
     * <code>url</code> is null.
     */
    public static void appendHTMLImg(URL url, StringBuilder buffer)
    {
        if (url == null) {
            return;
        }
        buffer.append("<img src=\"");
        DialogUtil.appendHTML(url.toExternalForm(), buffer);
        buffer.append('"');
        Image image = get(url);
        if (image != null) {
            buffer.append(" width=\"");
            buffer.append(AWTUtil.px(image.getWidth(null)));
            buffer.append("\" height=\"");
            buffer.append(AWTUtil.px(image.getHeight(null)));
            buffer.append('"');
        }
        buffer.append(" border=\"0\">");
    }

    public static void appendHTMLImg(Class<?> cls, String name,
                                     StringBuilder buffer)
    {
        appendHTMLImg(cls.getResource(name), buffer);
    }
}
