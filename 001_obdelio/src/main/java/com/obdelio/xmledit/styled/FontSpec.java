/*
 * Hands out shared font descriptions keyed by requested family, style and point size, building
 * each AWT Font once and reusing it from a cache. get looks the triple up in the cache and
 * otherwise calls create, which maps the family and style through an alias table (seeded with CSS
 * generic family names), then scales points to pixels at the resolution from getCSSResolution.
 * Changing an alias evicts cached specs for that family and style so the next get rebuilds them.
 * After class initialization, the cache and alias tables are read and written only while LOCK is
 * held.
 */
package com.obdelio.xmledit.styled;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.util.Preferences;

import java.awt.Font;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Font identification.
 */
public final class FontSpec {
    /**
     * Mutable key for the cache and alias maps; entries stored as map keys are never changed after
     * insertion, while the shared probe and alias instances are overwritten before each lookup.
     */
    private static final class Entry {
        public String family;
        public int style;
        public int size;

        public Entry(String family, int style, int size) {
            this.family = family;
            this.style = style;
            this.size = size;
        }

        public int hashCode() {
            return family.hashCode() ^ style ^ size;
        }

        public boolean equals(Object other) {
            if (other != null && (other instanceof Entry)) {
                Entry that = (Entry)other;
                return that.family.equals(family) &&
                       that.style == style &&
                       that.size == size;
            } else {
                return false;
            }
        }

        public String toString() {
            StringBuilder buf = new StringBuilder();
            buf.append("FontSpec.Entry[family=");
            buf.append(family);
            buf.append(",style=");
            buf.append(style);
            buf.append(",size=");
            buf.append(size);
            buf.append(']');
            return buf.toString();
        }
    }

    private static final Object LOCK = new Object();

    /**
     * Reusable lookup key for the cache, filled in by fetch so get needs no new key per call; it
     * relies on LOCK being held.
     */
    private static final Entry probe = new Entry(null, Font.PLAIN, 1);
    private static final HashMap<Entry, FontSpec> cache =
        new HashMap<Entry, FontSpec>();
    /**
     * Reusable lookup key for the alias table, filled in by aliased; its size stays 1, the same
     * size every alias key is stored with, so alias lookups ignore font size.
     */
    private static final Entry alias = new Entry(null, Font.PLAIN, 1);
    private static final HashMap<Entry, Entry> aliases = new HashMap<Entry, Entry>();

    static {
        putDefaultAliasEntries();
    }

    /**
     * Maps five CSS generic family names to Java logical font families for each of the four style
     * combinations, giving twenty entries; cursive and fantasy both fall back to Serif.
     */
    private static void putDefaultAliasEntries() {
        String[] aliasPairs = {
            "serif", "Serif",
            "sans-serif", "SansSerif",
            "monospace", "Monospaced",
            "cursive", "Serif",
            "fantasy", "Serif"
        };

        int[] styles = { Font.PLAIN, Font.BOLD, Font.ITALIC, Font.BOLD | Font.ITALIC };

        for (int i = 0; i < aliasPairs.length; i += 2) {
            for (int j = 0; j < styles.length; ++j) {
                int style = styles[j];
                putAliasEntry(aliasPairs[i], style, aliasPairs[i + 1], style);
            }
        }
    }

    private static void putAliasEntry(String family, int style,
                                      String otherFamily, int otherStyle) {
        Entry key = new Entry(family, style, 1); // arbitrary size
        Entry value = new Entry(otherFamily, otherStyle, 1); // arbitrary size
        aliases.put(key, value);
    }

    /**
     * Aliases all four style combinations of family to the same style of otherFamily.
     */
    public static void alias(String family, String otherFamily) {
        alias(family, Font.PLAIN, otherFamily, Font.PLAIN);
        alias(family, Font.BOLD, otherFamily, Font.BOLD);
        alias(family, Font.ITALIC, otherFamily, Font.ITALIC);
        alias(family, Font.BOLD | Font.ITALIC,
              otherFamily, Font.BOLD | Font.ITALIC);
    }

    public static void alias(String family, int style,
                             String otherFamily, int otherStyle) {
        synchronized (LOCK) {
            putAliasEntry(family, style, otherFamily, otherStyle);
            // Specs already cached for this family and style were built with the old alias, so
            // they are dropped and rebuilt on the next get.
            uncache(family, style);
        }
    }

    private static void uncache(String family, int style) {
        // Remove FontSpecs having specified family and style.

        for (Iterator<Entry> iter=cache.keySet().iterator(); iter.hasNext(); ) {
            Entry entry = iter.next();

            // Matches on the requested family, which is what cache keys store, for every size.
            if (entry.family.equals(family) &&
                    entry.style == style) {
                iter.remove();
            }
        }
    }

    public static final int MIN_FONT_SIZE = 8;
    public static final int MAX_FONT_SIZE = 24;
    public static final int DEFAULT_FONT_SIZE = 11;

    /**
     * Reads the defaultFontSize preference, passing 8 and 24 as the range and 11 as the default.
     */
    public static int getPreferredFontSize(Preferences prefs) {
        return prefs.getInt("defaultFontSize", MIN_FONT_SIZE, MAX_FONT_SIZE,
                            DEFAULT_FONT_SIZE);
    }

    public final String family;
    public final int style;
    public final int size; // pt
    public final Font font;

    private FontSpec(String family, int style, int size, Font font) {
        this.family = family;
        this.style = style;
        this.size = size;
        this.font = font;
    }

    /**
     * One-slot array used both as the cached value and as its own lock; zero means not yet
     * computed, so the first call fills it from AWTUtil.px(96).
     */
    private static final int[] CSS_RESOLUTION = new int[1];

    public static int getCSSResolution() {
        synchronized (CSS_RESOLUTION) {
            if (CSS_RESOLUTION[0] == 0) {
                CSS_RESOLUTION[0] = AWTUtil.px(96);
            }
            return CSS_RESOLUTION[0];
        }
    }

    public static FontSpec getDefault() {
        return get("sans-serif", Font.PLAIN, DEFAULT_FONT_SIZE);
    }

    /**
     * Returns the cached spec for the exact requested triple when present; otherwise builds one at
     * the CSS resolution and stores it, so repeated calls with equal arguments return the same
     * instance.
     */
    public static FontSpec get(String family, int style, int size) {
        synchronized (LOCK) {
            FontSpec spec = fetch(family, style, size);
            if (spec == null) {
                spec = create(family, style, size, getCSSResolution());
                cache(spec);
            }

            return spec;
        }
    }

    public static FontSpec create(String family, int style, int size,
                                  int resolution) {
        synchronized (LOCK) {
            String actualFamily = family;
            int actualStyle = style;

            Entry aliasEntry = aliased(family, style);
            if (aliasEntry != null) {
                actualFamily = aliasEntry.family;
                actualStyle = aliasEntry.style;
            }

            // Convert the size in points to pixels at the given resolution.
            int actualSize = (int)Math.ceil((double)size*(double)resolution/72.0);
            // Example: 11 pt at resolution 96 gives 11*96/72 = 14.67, rounded up to 15; the Font
            // is built at the point size and then derived to that pixel size.
            Font font = new Font(actualFamily, actualStyle, size);
            font = font.deriveFont((float)actualSize);

            // The spec records the requested family and style, not the aliased ones, so cache keys
            // and uncache work with the names callers pass.
            return new FontSpec(family, style, size, font);
        }
    }

    /**
     * Only called from get while LOCK is held, since it overwrites the shared probe.
     */
    private static FontSpec fetch(String family, int style, int size) {
        probe.family = family;
        probe.style = style;
        probe.size = size;

        return cache.get(probe);
    }

    private static void cache(FontSpec spec) {
        Entry key = new Entry(spec.family, spec.style, spec.size);
        cache.put(key, spec);
    }

    /**
     * Only called from create while LOCK is held, since it overwrites the shared alias key.
     */
    private static Entry aliased(String family, int style) {
        alias.family = family;
        alias.style = style;

        return aliases.get(alias);
    }

    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("FontSpec[family=");
        buf.append(family);
        buf.append(",style=");
        buf.append(style);
        buf.append(",size=");
        buf.append(size);
        buf.append(",font=");
        buf.append(font);
        buf.append(']');
        return buf.toString();
    }
}
