package com.obdelio.guiutil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.MultiResolutionImage;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * AWT helpers: display scaling (the "px" methods), colors, fonts, images.
 */
public final class AWTUtil
{
    private AWTUtil() {}

    private static int displayScaling = 0; // 0 means not yet computed.
    private static int systemDisplayScaling = 0;

    /**
     * Returns the display scaling used by px(), a percentage. A negative
     * value means that Java itself scales (virtual pixels): px() then
     * leaves values unchanged.
     */
    public static int getDisplayScaling()
    {
        if (displayScaling == 0) {
            displayScaling = getSystemDisplayScaling();
        }
        return displayScaling;
    }

    /**
     * Sets the display scaling. Values &lt;= 0 mean: use the system display
     * scaling.
     */
    public static void setDisplayScaling(int scaling)
    {
        displayScaling = checkDisplayScaling(scaling);
    }

    /**
     * Returns the scaling implied by the screen: a negative percentage when
     * Java already scales the graphics (HiDPI), else the screen resolution
     * relative to 96 dpi, rounded to 25% and at least 100.
     */
    public static int getSystemDisplayScaling()
    {
        if (systemDisplayScaling == 0) {
            int scaling = 100;
            if (!GraphicsEnvironment.isHeadless()) {
                AffineTransform t = GraphicsEnvironment
                    .getLocalGraphicsEnvironment().getDefaultScreenDevice()
                    .getDefaultConfiguration().getDefaultTransform();
                double javaScale = t.getScaleX();
                if (javaScale > 1.0) {
                    scaling = -(int) Math.rint(javaScale * 100);
                } else {
                    int dpi = Toolkit.getDefaultToolkit().getScreenResolution();
                    scaling = (int) (Math.rint((dpi * 100.0 / 96) / 25) * 25);
                    if (scaling < 100) {
                        scaling = 100;
                    }
                }
            }
            systemDisplayScaling = scaling;
        }
        return systemDisplayScaling;
    }

    /**
     * Returns the scaling which is actually applied when the user asks for
     * <code>scaling</code>: the system scaling when scaling &lt;= 0 or when
     * Java already scales the graphics, else <code>scaling</code>.
     */
    public static int checkDisplayScaling(int scaling)
    {
        int system = getSystemDisplayScaling();
        if (system < 0 || scaling <= 0) {
            return system;
        }
        return scaling;
    }

    private static double scale()
    {
        int scaling = getDisplayScaling();
        return (scaling <= 0)? 1.0 : scaling / 100.0;
    }

    /**
     * Converts a size in pixels at 100% to a size at the display scaling.
     */
    public static int px(int value)
    {
        return (int) Math.rint(value * scale());
    }

    public static float px(float value)
    {
        return (float) (value * scale());
    }

    public static double px(double value)
    {
        return value * scale();
    }

    /**
     * Returns <code>font</code> with the given style and its size increased
     * by <code>delta</code> scaled pixels.
     */
    public static Font pxDeriveFont(Font font, int style, int delta)
    {
        return font.deriveFont(style, (float) pxFontSize(font, delta));
    }

    /**
     * Returns the size of <code>font</code> increased by <code>delta</code>
     * scaled pixels, at least 1.
     */
    public static int pxFontSize(Font font, int delta)
    {
        return Math.max(1, font.getSize() + px(delta));
    }

    // -----------------------------------------------------------------------

    /**
     * Returns a copy of <code>color</code> edited in the HSB space.
     *
     * @param hue new hue in degrees, or -1 to keep the hue
     * @param saturation added to the saturation
     * @param brightness added to the brightness
     * @param invertIfDark when the color is dark, subtract
     * <code>brightness</code> instead of adding it
     */
    public static Color editHSB(Color color, int hue, float saturation,
                                float brightness, boolean invertIfDark)
    {
        float[] hsb = Color.RGBtoHSB(color.getRed(), color.getGreen(),
                                     color.getBlue(), null);
        if (hue >= 0) {
            hsb[0] = (hue % 360) / 360.0f;
        }
        hsb[1] = clamp(hsb[1] + saturation);
        if (invertIfDark && hsb[2] < 0.5f) {
            brightness = -brightness;
        }
        hsb[2] = clamp(hsb[2] + brightness);
        Color edited = Color.getHSBColor(hsb[0], hsb[1], hsb[2]);
        return new Color(edited.getRed(), edited.getGreen(), edited.getBlue(),
                         color.getAlpha());
    }

    /**
     * Returns the gray having the brightness of <code>color</code> plus
     * <code>brightness</code> (see {@link #editHSB}).
     */
    public static Color convertToGray(Color color, float brightness,
                                      boolean invertIfDark)
    {
        return editHSB(color, -1, -1.0f, brightness, invertIfDark);
    }

    private static float clamp(float value)
    {
        return (value < 0)? 0 : ((value > 1)? 1 : value);
    }

    /**
     * Returns a color suitable for a border drawn over background
     * <code>bg</code>.
     */
    public static Color toBorderColor(Color bg)
    {
        return editHSB(bg, -1, 0, -0.35f, true);
    }

    public static Color toHighlightColor(Color bg)
    {
        return editHSB(bg, -1, 0, 0.15f, false);
    }

    public static Color toShadowColor(Color bg)
    {
        return editHSB(bg, -1, 0, -0.25f, false);
    }

    /**
     * Returns "#RRGGBB".
     */
    public static String toHexString(Color color)
    {
        return String.format("#%02X%02X%02X", color.getRed(),
                             color.getGreen(), color.getBlue());
    }

    /**
     * Parses "#RRGGBB", "RRGGBB" or "#RGB". Returns null if
     * <code>s</code> cannot be parsed.
     */
    public static Color fromHexString(String s)
    {
        s = s.trim();
        if (s.startsWith("#")) {
            s = s.substring(1);
        }
        if (s.length() == 3) {
            s = new String(new char[] {
                s.charAt(0), s.charAt(0), s.charAt(1), s.charAt(1),
                s.charAt(2), s.charAt(2) });
        }
        if (s.length() != 6) {
            return null;
        }
        try {
            return new Color(Integer.parseInt(s, 16));
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    // -----------------------------------------------------------------------

    /**
     * Returns the sorted names of the font families available here.
     */
    public static String[] getFontFamilies()
    {
        String[] families = GraphicsEnvironment.getLocalGraphicsEnvironment()
            .getAvailableFontFamilyNames();
        families = families.clone();
        Arrays.sort(families);
        return families;
    }

    /**
     * Returns the window which should own a dialog opened for
     * <code>component</code>: its Dialog or Frame ancestor (possibly itself),
     * or null.
     */
    public static Window getDialogOwner(Component component)
    {
        while (component != null) {
            if (component instanceof Dialog || component instanceof Frame) {
                return (Window) component;
            }
            component = component.getParent();
        }
        return null;
    }

    /**
     * Sets the focusable property of <code>component</code> and all its
     * descendants.
     */
    public static void setFocusable(Component component, boolean focusable)
    {
        component.setFocusable(focusable);
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                setFocusable(child, focusable);
            }
        }
    }

    public static void setLineAntialiasing(Graphics g, boolean antialias)
    {
        ((Graphics2D) g).setRenderingHint(
            RenderingHints.KEY_ANTIALIASING,
            antialias? RenderingHints.VALUE_ANTIALIAS_ON :
                       RenderingHints.VALUE_ANTIALIAS_OFF);
    }

    /**
     * Applies the desktop text antialiasing settings to <code>g</code>.
     */
    public static void setTextAntialiasing(Graphics g)
    {
        Graphics2D g2 = (Graphics2D) g;
        Object hints = Toolkit.getDefaultToolkit().getDesktopProperty(
            "awt.font.desktophints");
        if (hints instanceof Map) {
            g2.addRenderingHints((Map<?,?>) hints);
        } else {
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        }
    }

    /**
     * Returns true on the platforms (macOS) where thin rectangles are drawn
     * one pixel off, so that damaged areas must be enlarged.
     */
    public static boolean hasDrawThinRectBug()
    {
        return System.getProperty("os.name", "").startsWith("Mac");
    }

    /**
     * Adds <code>r</code> to <code>rect</code>, in place. An empty
     * <code>rect</code> becomes a copy of <code>r</code>. A null or empty
     * <code>r</code> is ignored.
     */
    public static void union(Rectangle rect, Rectangle r)
    {
        if (r == null || r.width <= 0 || r.height <= 0) {
            return;
        }
        if (rect.width <= 0 || rect.height <= 0) {
            rect.setBounds(r);
        } else {
            rect.add(r);
        }
    }

    // -----------------------------------------------------------------------

    /**
     * Returns <code>image</code> scaled to width x height.
     */
    public static Image getScaledImage(Image image, int width, int height,
                                       boolean hiQuality)
    {
        BufferedImage scaled =
            new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                           hiQuality?
                           RenderingHints.VALUE_INTERPOLATION_BICUBIC :
                           RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        if (hiQuality) {
            g.setRenderingHint(RenderingHints.KEY_RENDERING,
                               RenderingHints.VALUE_RENDER_QUALITY);
        }
        g.drawImage(image, 0, 0, width, height, null);
        g.dispose();
        return scaled;
    }

    /**
     * Returns a BufferedImage of the given type having the contents of
     * <code>image</code>.
     */
    public static BufferedImage toBufferedImage(Image image, int type)
    {
        int width = image.getWidth(null);
        int height = image.getHeight(null);
        BufferedImage buffered = new BufferedImage(width, height, type);
        Graphics2D g = buffered.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return buffered;
    }

    /**
     * For an image having several resolutions, returns the {width, height}
     * of its largest variant. Otherwise returns null.
     */
    public static int[] getUnscaledImageSize(Image image)
    {
        if (!(image instanceof MultiResolutionImage)) {
            return null;
        }
        List<Image> variants =
            ((MultiResolutionImage) image).getResolutionVariants();
        int[] size = null;
        for (Image variant : variants) {
            int width = variant.getWidth(null);
            if (size == null || width > size[0]) {
                size = new int[] { width, variant.getHeight(null) };
            }
        }
        return size;
    }
}
