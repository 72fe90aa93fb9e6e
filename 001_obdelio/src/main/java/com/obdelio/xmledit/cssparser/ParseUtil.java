/*
 * Loads CSS source text and maps CSS color names and rgb() arguments to red, green and blue
 * triples. HTML color names come from a fixed table. System color names are resolved once, when
 * the class loads: Swing look-and-feel colors are read through reflection when
 * javax.swing.UIManager can be found, and AWT system colors are the fallback. The static
 * initializers must run in textual order: the reflective method lookup, then the system color
 * table, then the maps, whose block also derives any missing button and 3D shades from the button
 * face color. Lookups ignore case and return the table's own array, not a copy, or null.
 */
package com.obdelio.xmledit.cssparser;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.util.FileUtil;
import com.obdelio.util.LoadText;
import com.obdelio.util.URLUtil;

import java.awt.Color;
import java.awt.SystemColor;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.HashMap;

// ---------------------------------------------------------------------------
// ParseUtil
// ---------------------------------------------------------------------------

public final class ParseUtil extends ScanUtil {
    private ParseUtil() {}

    // ---

    public static String loadSource(URL url) throws IOException {
        // A null charset leaves the choice of encoding to the text loader.
        return loadSource(url, null);
    }

    public static String loadSource(URL url, String charset) 
        throws IOException {
        // The finally block closes the stream whether loading succeeds or throws.
        InputStream inputStream = URLUtil.openStreamNoCache(url);

        try {
            return loadSource(inputStream, charset);
        } finally {
            inputStream.close();
        }
    }

    public static String loadSource(InputStream inputStream, String charset)
        throws IOException {
        // An explicit charset is used as given; otherwise LoadText picks the encoding through its
        // CSS charset detector.
        if (charset != null) {
            return FileUtil.loadString(inputStream, charset);
        } else {
            return LoadText.loadText(inputStream, null, null, 
                                     LoadText.CSS_CHARSET_DETECTOR);
        }
    }

    // ---

    private static final class NamedColor {
        public final String name;
        public int[] rgb; // Maybe null when not applicable.

        public NamedColor(String name, int red, int green, int blue) {
            this.name = name;
            this.rgb = new int[] {red, green, blue};
        }

        public NamedColor(String name, Color color) {
            this.name = name;
            setColor(color);
        }

        /**
         * A null color sets rgb to null, marking the entry as unknown. The second static block
         * fills such entries in the system table.
         */
        public void setColor(Color color) {
            if (color == null) {
                this.rgb = null;
            } else {
                this.rgb = new int[] {
                    color.getRed(), color.getGreen(), color.getBlue()
                };
            }
        }
    }

    /**
     * The sixteen HTML 4 color names plus orange, stored lowercase because lookups lowercase the
     * requested name.
     */
    private static final NamedColor HTML_COLORS[] = {
        new NamedColor("black", 0x00, 0x00, 0x00),
        new NamedColor("silver", 0xC0, 0xC0, 0xC0),
        new NamedColor("gray", 0x80, 0x80, 0x80),
        new NamedColor("white", 0xFF, 0xFF, 0xFF),
        new NamedColor("maroon", 0x80, 0x00, 0x00),
        new NamedColor("red", 0xFF, 0x00, 0x00),
        new NamedColor("purple", 0x80, 0x00, 0x80),
        new NamedColor("fuchsia", 0xFF, 0x00, 0xFF),
        new NamedColor("green", 0x00, 0x80, 0x00),
        new NamedColor("lime", 0x00, 0xFF, 0x00),
        new NamedColor("olive", 0x80, 0x80, 0x00),
        new NamedColor("yellow", 0xFF, 0xFF, 0x00),
        new NamedColor("navy", 0x00, 0x00, 0x80),
        new NamedColor("blue", 0x00, 0x00, 0xFF),
        new NamedColor("teal", 0x00, 0x80, 0x80),
        new NamedColor("aqua", 0x00, 0xFF, 0xFF),
        new NamedColor("orange", 0xFF, 0xA5, 0x00),
    };

    /**
     * Swing's UIManager.getColor(Object), found through reflection. It is null when Swing is
     * absent or the lookup fails, since every failure is swallowed.
     */
    private static final Method uiManagerGetColor;

    // Must run before SYSTEM_COLORS is built, which calls systemColor().
    static {
        Method method = null;

        try {
            // Loading the class by name keeps this class free of a compile-time link to Swing.
            Class<?> uiManagerClass = 
                Class.forName("javax.swing.UIManager");
            method = uiManagerClass.getMethod(
                "getColor", new Class[] { Object.class }
            );
        } catch (Throwable ignored) {
        }
        
        uiManagerGetColor = method;
    }

    /**
     * Asks the look and feel for the color under key. A missing method, a failing call or a null
     * answer all give defaultValue, which may itself be null.
     */
    private static final Color systemColor(Object key, Color defaultValue) {
        Color result = null;

        if (uiManagerGetColor != null) {
            try {
                result = (Color) uiManagerGetColor.invoke(null, key);
            } catch (Throwable ignored) {
            }
        }

        // A found color is rebuilt from its red, green and blue alone, so a plain Color is stored
        // even when the look and feel returns a subclass.
        if (result == null) {
            result = defaultValue;
        } else {
            // Always opaque.
            result = new Color(
                result.getRed(), result.getGreen(), result.getBlue()
            );
        }

        return result;
    }

    /**
     * CSS2 system color names in lowercase. Each is taken directly from an AWT SystemColor or
     * looked up under a Swing key with an AWT fallback. The entries whose fallback is null get a
     * null rgb when Swing supplies nothing, and the following static block fills them. This table
     * is built during static initialization, after uiManagerGetColor is set.
     */
    private static final NamedColor SYSTEM_COLORS[] = {
        // activeBorder
        new NamedColor(
            "activeborder", SystemColor.activeCaptionBorder
        ),
        // activeCaption
        new NamedColor(
            "activecaption", SystemColor.activeCaption
        ),
        // appWorkspace
        new NamedColor(
            "appworkspace", SystemColor.desktop
        ),
        // background
        new NamedColor(
            // desktop
            "background", SystemColor.desktop
        ),
        // buttonFace
        new NamedColor(
            "buttonface", 
            systemColor("Button.background", SystemColor.control)
        ),
        // buttonHighlight
        new NamedColor(
            "buttonhighlight", 
            systemColor("Button.highlight", null)
        ),
        // buttonShadow
        new NamedColor(
            "buttonshadow", 
            systemColor("Button.shadow", null)
        ),
        // buttonText
        new NamedColor(
            "buttontext", 
            systemColor("Button.foreground", SystemColor.controlText)
        ),
        // captionText
        new NamedColor(
            "captiontext", 
            systemColor("Label.foreground", SystemColor.controlText)
        ),
        // grayText
        new NamedColor(
            "graytext", 
            systemColor("Label.disabledForeground", SystemColor.textInactiveText)
        ),
        // highlight
        new NamedColor(
            "highlight", 
            systemColor("List.selectionBackground", SystemColor.textHighlight)
        ),
        // highlightText
        new NamedColor(
            "highlighttext", 
            systemColor("List.selectionForeground", SystemColor.textHighlightText)
        ),
        // inactiveBorder
        new NamedColor(
            "inactiveborder", SystemColor.inactiveCaptionBorder
        ),
        // inactiveCaption
        new NamedColor(
            "inactivecaption", SystemColor.inactiveCaption
        ),
        // inactiveCaptionText
        new NamedColor(
            "inactivecaptiontext", SystemColor.inactiveCaptionText
        ),
        // infoBackground
        new NamedColor(
            "infobackground", 
            systemColor("ToolTip.background", SystemColor.info)
        ),
        // infoText
        new NamedColor(
            "infotext", 
            systemColor("ToolTip.foreground", SystemColor.infoText)
        ),
        // menu
        new NamedColor(
            "menu", 
            systemColor("Menu.background", SystemColor.menu)
        ),
        // menuText
        new NamedColor(
            "menutext", 
            systemColor("Menu.foreground", SystemColor.menuText)
        ),
        // scrollbar
        new NamedColor(
            "scrollbar", 
            systemColor("ScrollBar.track", SystemColor.scrollbar)
        ),
        // threeDDarkShadow
        new NamedColor(
            "threeddarkshadow", 
            systemColor("Button.darkShadow", null)
        ),
        // threeDFace
        new NamedColor(
            "threedface", 
            systemColor("Button.background", SystemColor.control)
        ),
        // threeDHighlight
        new NamedColor(
            "threedhighlight", 
            systemColor("Button.highlight", null)
        ),
        // threeDLightShadow
        new NamedColor(
            "threedlightshadow", 
            systemColor("Button.shadow", null)
        ),
        // threeDShadow
        new NamedColor(
            "threedshadow", 
            systemColor("Button.shadow", null)
        ),
        // window
        new NamedColor(
            "window", SystemColor.window
        ),
        // windowFrame
        new NamedColor(
            "windowframe", SystemColor.windowBorder
        ),
        //  windowText
        new NamedColor(
            "windowtext", SystemColor.windowText
        )
    };

    // ---

    private static final HashMap<String,NamedColor> htmlColorMap;
    /**
     * Maps from lowercase name to table entry, filled once in the block below. They are only read
     * afterwards.
     */
    private static final HashMap<String,NamedColor> systemColorMap;

    static {
        htmlColorMap = new HashMap<String,NamedColor>();
        systemColorMap = new HashMap<String,NamedColor>();

        for (NamedColor c : HTML_COLORS) {
            htmlColorMap.put(c.name, c);
        }

        for (NamedColor c : SYSTEM_COLORS) {
            systemColorMap.put(c.name, c);
        }

        // Colors not available from the look and feel but nevertheless
        // supported by CSS2 are computed by modifying an actual one,
        // "buttonFace".

        Color buttonFace = 
            systemColor("Button.background", SystemColor.control);

        // Each entry still null gets a color derived from buttonFace through AWTUtil.editHSB, with
        // 0.05 for the highlight names, -0.05 for the shadow names and -0.15 for the dark shadow.
        // An entry that Swing did supply is left as it is.
        NamedColor buttonHighlight = systemColorMap.get("buttonhighlight");
        if (buttonHighlight.rgb == null) {
            buttonHighlight.setColor(
                AWTUtil.editHSB(buttonFace, -1, 0, 0.05f, false)
            );
        }

        NamedColor buttonShadow = systemColorMap.get("buttonshadow");
        if (buttonShadow.rgb == null) {
            buttonShadow.setColor(
                AWTUtil.editHSB(buttonFace, -1, 0, -0.05f, false)
            );
        }

        // The dark shadow uses the largest offset, -0.15, three times the plain shadow's, so it
        // comes out furthest from buttonFace.
        NamedColor threeDDarkShadow = systemColorMap.get("threeddarkshadow");
        if (threeDDarkShadow.rgb == null) {
            threeDDarkShadow.setColor(
                AWTUtil.editHSB(buttonFace, -1, 0, -0.15f, false)
            ); 
        }

        NamedColor threeDHighlight = systemColorMap.get("threedhighlight");
        if (threeDHighlight.rgb == null) {
            threeDHighlight.setColor(
                AWTUtil.editHSB(buttonFace, -1, 0, 0.05f, false)
            );
        }

        NamedColor threeDLightShadow = systemColorMap.get("threedlightshadow");
        if (threeDLightShadow.rgb == null) {
            threeDLightShadow.setColor(
                AWTUtil.editHSB(buttonFace, -1, 0, -0.05f, false)
            );
        }

        NamedColor threeDShadow = systemColorMap.get("threedshadow");
        if (threeDShadow.rgb == null) {
            threeDShadow.setColor(
                AWTUtil.editHSB(buttonFace, -1, 0, -0.05f, false)
            );
        }
    }

    // ---

    public static final int[] nameToRGB(String name) {
        // Ignores case, so "Red" and "RED" both find {255, 0, 0}. An unknown name gives null, and
        // a null name throws from toLowerCase.
        NamedColor c = htmlColorMap.get(name.toLowerCase());
        return c == null ? null : c.rgb;
    }

    /**
     * The same kind of lookup in the system color table. The result reflects the look and feel
     * that was active when this class was first loaded, not the current one.
     */
    public static final int[] systemNameToRGB(String name) {
        NamedColor c = systemColorMap.get(name.toLowerCase());
        return c == null ? null : c.rgb;
    }

    /**
     * Converts exactly three rgb() arguments to values from 0 to 255. Any other count, a wrong
     * separator, or an argument that is neither a number nor a percentage gives null.
     */
    public static final int[] functionArgumentsToRGB(ValueComponent[] args) {
        if (args.length != 3) {
            return null;
        }

        int[] rgb = new int[3];

        for (int i = 0; i < 3; ++i) {
            ValueComponent component = args[i];

            // The first argument must carry no operator and each later one a comma, as in rgb(10,
            // 20, 30); rgb(10 20 30) gives null.
            if ((i == 0 && component.operator != 0) || 
                (i > 0 && component.operator != ','))  {
                return null;
            }

            int value;

            switch (component.type) {
                case ValueComponent.NUMBER: // integer
                    // The cast truncates toward zero, so 12.9 becomes 12 and -0.5 becomes 0.
                    value = (int) component.numericValue;
                    break;
                case ValueComponent.PERCENTAGE:
                    // A percentage is scaled to 255 and then truncated: 50% gives 50 * 255 / 100 =
                    // 127.5, stored as 127.
                    value = (int) (component.numericValue * 255 / 100);
                    break;
                default:
                    return null;
            }

            // Out-of-range values are clamped, so -5 becomes 0 and 300% (765) becomes 255.
            if (value < 0) {
                value = 0;
            } else if (value > 255) {
                value = 255;
            }

            rgb[i] = value;
        }

        return rgb;
    }
}
