package com.obdelio.xmledit.cssext.media;

import com.obdelio.util.Localizer;

/**
 * Localized messages for this package, all resolved through one Localizer bound to Msg.
 */
final class Msg {
    private static final Localizer localizer = new Localizer(Msg.class);

    public static String msg(String message) {
        return localizer.msg(message);
    }

    public static String msg(String format, Object... args) {
        return localizer.msg(format, args);
    }
}
