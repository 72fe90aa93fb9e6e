/*
 * Loads font files named by FontFace sources, registers each distinct source URL once with the
 * local GraphicsEnvironment, and keeps a static map from URL to the loaded font and the faces that
 * use it. The public register method reports each failing face through the view factory and
 * carries on with the rest. Whenever a new URL or a newly listed face is recorded, an alias from
 * the face's family and style to the loaded font's family is added through FontSpec. All map
 * access happens while holding the map's own lock.
 */
package com.obdelio.xmledit.styled;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xmledit.stylesheet.FontFace;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

/** The font faces currently registered with the display system. */
public final class FontFaces {
    /**
     * One loaded font per source URL, with every face that refers to it; the array only grows.
     */
    private static final class Entry {
        public final URL src;
        public final Font font;
        public FontFace[] fontFaces;

        public Entry(URL src, Font font, FontFace ff) {
            this.src = src;
            this.font = font;
            fontFaces = new FontFace[]{ff};
        }
    }

    private static final HashMap<URL, Entry> entries = new HashMap<URL, Entry>();

    private FontFaces() {}

    /** Registers a list of font faces with the display system. */
    public static void register(List<FontFace> fontFaces,
                                ViewFactoryBase viewFactory) {
        // A failure on one face is reported and does not stop the later faces from being
        // registered.
        for (FontFace ff : fontFaces) {
            try {
                register(ff);
            } catch (Exception e) {
                viewFactory.reportError("cannot register " + ff, e);
            }
        }
    }

    private static void register(FontFace ff) throws RuntimeException {
        synchronized (entries) {
            Font font = null;
            boolean modified = false;

            Entry e = entries.get(ff.src);
            // Load and registration failures throw before the put, so a later call for the same
            // URL tries again.
            if (e == null) {
                try {
                    font = loadFont(ff.src);
                } catch (Exception ex) {
                    throw new RuntimeException(
                            "cannot load font \"" + URLUtil.toLabel(ff.src) + "\":" + ThrowableUtil.reason(ex));
                }

                if (!GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(font)) {
                    throw new RuntimeException("cannot register font \"" + URLUtil.toLabel(ff.src) + "\"");
                }

                entries.put(ff.src, new Entry(ff.src, font, ff));
                modified = true;
            } else {
                font = e.font;
                // A face already listed leaves modified false, so its alias is not added twice.
                if (ArrayUtil.indexOf(e.fontFaces, ff) < 0) {
                    e.fontFaces = ArrayUtil.append(e.fontFaces, ff);
                    modified = true;
                }
            }

            if (modified) {
                // Add a mapping
                //     ff.family + ff.style -> font.getFamily() + ff.style

                FontSpec.alias(
                        ff.family,
                        ff.style,
                        font.getFamily(),
                        ff.style);
            }
        }
    }

    private static Font loadFont(URL src) throws FontFormatException, IOException {
        Font font = null;

        InputStream is = null;

        // The finally block closes the stream even when createFont throws.
        try {
            is = src.openStream();

            font = Font.createFont(Font.TRUETYPE_FONT, is);
        } finally {
            if (is != null)
                is.close();
        }

        return font;
    }
}
