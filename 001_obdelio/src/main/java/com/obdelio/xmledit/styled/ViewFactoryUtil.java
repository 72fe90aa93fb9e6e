package com.obdelio.xmledit.styled;

import com.obdelio.guiutil.ImageResource;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.stylesheet.StyleSpec;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.FontMetrics;
import java.awt.Image;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Helpers shared by the view factories: lengths, list numbering, quotes,
 * icons and the conversion of value lists to StyleSpecs.
 */
public final class ViewFactoryUtil
{
    private ViewFactoryUtil()
    {
    }

    /** The public StyleValue fields of StyleSpec, one per CSS property. */
    public static final Field[] STYLE_SPEC_FIELDS;
    public static final int STYLE_SPEC_FIELD_COUNT;
    static {
        ArrayList<Field> list = new ArrayList<Field>();
        for (Field field : StyleSpec.class.getFields()) {
            if (field.getType() == StyleValue.class &&
                !Modifier.isStatic(field.getModifiers())) {
                list.add(field);
            }
        }
        STYLE_SPEC_FIELDS = list.toArray(new Field[list.size()]);
        STYLE_SPEC_FIELD_COUNT = STYLE_SPEC_FIELDS.length;
    }

    /**
     * Converts a length to pixels. Absolute units use the CSS resolution
     * ({@link FontSpec#getCSSResolution}); em and ex use fontMetrics (the
     * height of the font and the height of its lower-case letters).
     */
    public static int lengthToPixels(StyleValue.Type type, double length,
                                     FontMetrics fontMetrics)
    {
        double pixels;
        int resolution = FontSpec.getCSSResolution();
        switch (type) {
        case LENGTH_IN:
            pixels = length * resolution;
            break;
        case LENGTH_CM:
            pixels = length * resolution / 2.54;
            break;
        case LENGTH_MM:
            pixels = length * resolution / 25.4;
            break;
        case LENGTH_PT:
            pixels = length * resolution / 72.0;
            break;
        case LENGTH_PC:
            pixels = length * resolution / 6.0;
            break;
        case LENGTH_EM:
            pixels = length * fontMetrics.getFont().getSize();
            break;
        case LENGTH_EX:
            pixels = length * fontMetrics.getAscent() / 2.0;
            break;
        default: // LENGTH_PX, NUMBER
            pixels = length * resolution / 96.0;
            break;
        }
        return (int) Math.rint(pixels);
    }

    /**
     * Returns number (&gt;= 1) as a, b, ..., z, aa, ab... (A, B... unless
     * lowerCase). Numbers below 1 are returned in decimal.
     */
    public static String numberToAlpha(int number, boolean lowerCase)
    {
        StringBuilder buffer = new StringBuilder();
        numberToAlpha(number, lowerCase, buffer);
        return buffer.toString();
    }

    /**
     * Appends to buffer number as returned by {@link #numberToAlpha(int, boolean)}.
     */
    public static void numberToAlpha(int number, boolean lowerCase,
                                     StringBuilder buffer)
    {
        if (number < 1) {
            buffer.append(number);
            return;
        }
        char first = lowerCase ? 'a' : 'A';
        int start = buffer.length();
        while (number > 0) {
            --number;
            buffer.insert(start, (char) (first + number % 26));
            number /= 26;
        }
    }

    private static final int[] ROMAN_VALUES = {
        1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1
    };
    private static final String[] ROMAN_DIGITS = {
        "m", "cm", "d", "cd", "c", "xc", "l", "xl", "x", "ix", "v", "iv", "i"
    };

    /**
     * Returns number (1 to 3999) in roman numerals: i, ii, iii, iv...
     * (I, II... unless lowerCase). Other numbers are returned in decimal.
     */
    public static String numberToRoman(int number, boolean lowerCase)
    {
        StringBuilder buffer = new StringBuilder();
        numberToRoman(number, lowerCase, buffer);
        return buffer.toString();
    }

    /**
     * Appends to buffer number as returned by {@link #numberToRoman(int, boolean)}.
     */
    public static void numberToRoman(int number, boolean lowerCase,
                                     StringBuilder buffer)
    {
        if (number < 1 || number > 3999) {
            buffer.append(number);
            return;
        }
        for (int i = 0; i < ROMAN_VALUES.length; ++i) {
            while (number >= ROMAN_VALUES[i]) {
                String digit = ROMAN_DIGITS[i];
                buffer.append(lowerCase ? digit : digit.toUpperCase());
                number -= ROMAN_VALUES[i];
            }
        }
    }

    /**
     * Converts a CSS name such as "add-box" to a Java name: "addBox", or
     * "AddBox" if capitalize is true.
     */
    public static String toJavaName(String name, boolean capitalize)
    {
        StringBuilder buffer = new StringBuilder(name.length());
        boolean upper = capitalize;
        for (int i = 0; i < name.length(); ++i) {
            char c = name.charAt(i);
            if (c == '-' || c == '_') {
                upper = (buffer.length() > 0 || capitalize);
            } else {
                buffer.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return buffer.toString();
    }

    // open/close double quote, then open/close single quote
    private static final String[] ENGLISH_QUOTES = {
        "\u201C", "\u201D", "\u2018", "\u2019"
    };
    private static final String[] FRENCH_QUOTES = {
        "\u00AB\u00A0", "\u00A0\u00BB", "\u2039\u00A0", "\u00A0\u203A"
    };
    private static final String[] GERMAN_QUOTES = {
        "\u201E", "\u201C", "\u201A", "\u2018"
    };
    private static final String[] GUILLEMET_QUOTES = {
        "\u00AB", "\u00BB", "\u2039", "\u203A"
    };

    /**
     * Returns the open (or close) quote of the language of element (its
     * xml:lang or lang, inherited). Even nesting levels get double quotes,
     * odd ones single quotes.
     */
    public static String nativeQuote(Element element, boolean close, int level)
    {
        String lang = null;
        if (element != null) {
            lang = element.lookupAttribute(Name.XML_LANG);
            if (lang == null) {
                lang = element.lookupAttribute(Name.LANG);
            }
        }

        String[] quotes = ENGLISH_QUOTES;
        if (lang != null) {
            lang = lang.trim().toLowerCase();
            int pos = lang.indexOf('-');
            if (pos >= 0) {
                lang = lang.substring(0, pos);
            }
            if ("fr".equals(lang)) {
                quotes = FRENCH_QUOTES;
            } else if ("de".equals(lang) || "cs".equals(lang) ||
                       "da".equals(lang)) {
                quotes = GERMAN_QUOTES;
            } else if ("it".equals(lang) || "es".equals(lang) ||
                       "pt".equals(lang) || "ru".equals(lang) ||
                       "el".equals(lang)) {
                quotes = GUILLEMET_QUOTES;
            }
        }

        return quotes[(level % 2) * 2 + (close ? 1 : 0)];
    }

    /**
     * Returns the image of <code>icon(url(...))</code>, loaded from its
     * URL, or the stock image named by the first argument of
     * <code>icon(name)</code>, its opaque pixels painted in the color of
     * style. Returns null if there is no argument or the URL cannot be loaded.
     */
    public static Image iconToImage(StyleValue[] arguments, Style style)
    {
        if (arguments == null || arguments.length == 0) {
            return null;
        }
        if (arguments[0].type == StyleValue.Type.URI) {
            try {
                return ImageResource.get(new URL(arguments[0].string));
            } catch (MalformedURLException e) {
                return null;
            }
        }
        String name = arguments[0].stringValue();
        if (name == null || name.length() == 0) {
            return null;
        }
        return StockImage.get(name, (style == null) ? null : style.color, null);
    }

    /**
     * Converts the name-value pairs which start at index first in
     * valueList, for example <code>background-color, yellow, font-style,
     * italic</code>, to a StyleSpec. Names which are not properties are
     * skipped. Returns null if no property has been set.
     */
    public static StyleSpec valueListToStyleSpec(StyleValue[] valueList,
                                                 int first)
    {
        StyleSpec spec = null;
        for (int i = first; i + 1 < valueList.length; i += 2) {
            String name = valueList[i].string;
            if (name == null) {
                continue;
            }
            name = name.trim().replace('_', '-').toLowerCase();
            if (name.startsWith(":")) {
                name = name.substring(1);
            }
            if (name.endsWith(":")) {
                name = name.substring(0, name.length() - 1);
            }
            Field field = findStyleSpecField(toJavaName(name, false));
            if (field == null) {
                continue;
            }
            if (spec == null) {
                spec = new StyleSpec();
            }
            try {
                field.set(spec, valueList[i + 1]);
            } catch (IllegalAccessException cannotHappen) {
                throw new RuntimeException(cannotHappen);
            }
        }
        return spec;
    }

    private static Field findStyleSpecField(String javaName)
    {
        for (Field field : STYLE_SPEC_FIELDS) {
            if (field.getName().equals(javaName)) {
                return field;
            }
        }
        return null;
    }
}
