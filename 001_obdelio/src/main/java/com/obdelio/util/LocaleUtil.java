package com.obdelio.util;

import java.util.Locale;

/**
 * Helpers working on languages (<code>xml:lang</code> values) and
 * locales.
 */
public final class LocaleUtil {
    private LocaleUtil() {}

    /**
     * Normalizes a language code: underscores become hyphens, the language
     * is in lower case, a 2-letter region in upper case and a 4-letter
     * script capitalized. For example, "EN_us" gives "en-US".
     */
    public static String normalizeLang(String lang) {
        String[] parts = lang.trim().replace('_', '-').split("-", -1);
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < parts.length; ++i) {
            String part = parts[i];
            if (i > 0) {
                buffer.append('-');
            }
            if (i > 0 && part.length() == 2) {
                buffer.append(part.toUpperCase(Locale.ROOT));
            } else if (i > 0 && part.length() == 4 &&
                       Character.isLetter(part.charAt(0))) {
                buffer.append(part.substring(0, 1).toUpperCase(Locale.ROOT));
                buffer.append(part.substring(1).toLowerCase(Locale.ROOT));
            } else {
                buffer.append(part.toLowerCase(Locale.ROOT));
            }
        }
        return buffer.toString();
    }

    /**
     * Returns the locale of a language code such as "en-US"; null if the
     * code does not specify a language.
     */
    public static Locale getLocale(String lang) {
        Locale locale = Locale.forLanguageTag(normalizeLang(lang));
        return (locale.getLanguage().length() == 0)? null : locale;
    }

    /**
     * Returns the language code of a locale (for example "en"); Norwegian
     * "no" gives the individual language "nb".
     */
    public static String getIndividualLanguageCode(Locale locale) {
        String lang = locale.getLanguage();
        return "no".equals(lang)? "nb" : lang;
    }
}
