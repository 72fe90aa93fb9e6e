/*
 * Lists the five CSS generic font families and maps lower-case common family names to one of them.
 * The map is filled once, when the class is initialized.
 */
package com.obdelio.xmleditext.xhtml.csstoxsl;

import java.util.HashMap;

/**
 * The generic font families of CSS and the generic family of common fonts.
 */
final class FontFamilies
{
    private FontFamilies() {}

    /**
     * Every value stored in TO_GENERIC_MAP is one of these names.
     */
    public static final String[] GENERIC_LIST = {
        "serif", "sans-serif", "monospace", "cursive", "fantasy"
    };

    /**
     * Maps the lower-case name of a common font family to its generic family.
     */
    public static final HashMap<String, String> TO_GENERIC_MAP =
        new HashMap<String, String>();

    static {
        // Flat key/value array: each even index holds a lower-case family name, and the next index
        // holds its generic family. The length must stay even, or the loop reads past the end.
        String[] pairs = {
            "times", "serif",
            "times new roman", "serif",
            "georgia", "serif",
            "garamond", "serif",
            "palatino", "serif",
            "palatino linotype", "serif",
            "book antiqua", "serif",
            "cambria", "serif",
            "liberation serif", "serif",
            "dejavu serif", "serif",

            "arial", "sans-serif",
            "helvetica", "sans-serif",
            "verdana", "sans-serif",
            "tahoma", "sans-serif",
            "calibri", "sans-serif",
            "trebuchet ms", "sans-serif",
            "segoe ui", "sans-serif",
            "lucida grande", "sans-serif",
            "lucida sans", "sans-serif",
            "geneva", "sans-serif",
            "liberation sans", "sans-serif",
            "dejavu sans", "sans-serif",

            "courier", "monospace",
            "courier new", "monospace",
            "consolas", "monospace",
            "lucida console", "monospace",
            "monaco", "monospace",
            "menlo", "monospace",
            "liberation mono", "monospace",
            "dejavu sans mono", "monospace",

            "comic sans ms", "cursive",
            "impact", "fantasy"
        };
        // Steps by two. For example, i = 0 maps "times" to "serif" and i = 2 maps "times new
        // roman" to "serif". If a key repeats, the later pair wins. Callers must lower-case names
        // before lookup.
        for (int i = 0; i < pairs.length; i += 2) {
            TO_GENERIC_MAP.put(pairs[i], pairs[i + 1]);
        }
    }
}
