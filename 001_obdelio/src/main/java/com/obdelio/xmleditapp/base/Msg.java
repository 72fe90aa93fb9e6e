package com.obdelio.xmleditapp.base;

import com.obdelio.util.Localizer;

/**
 * Localized messages for this package.
 */
final class Msg {
    private static Localizer localizer =
        new Localizer(Msg.class);

    /**
     * You must call this method whenever you change language
     * preferences interactively.
     */
    public static void reset() {
        // Later msg calls use the newly built Localizer.
        localizer = new Localizer(Msg.class);
    }

    /** a localized message for a simple string */
    public static String msg(String key) {
        return localizer.msg(key);
    }

    /** a localized message for a parameterized string */
    public static String msg(String key, Object... args) {
        return localizer.msg(key, args);
    }
}
