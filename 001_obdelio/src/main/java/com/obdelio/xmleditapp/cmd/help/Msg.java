/*
 * Gives this package static access to localized messages, looked up by key and optionally
 * formatted with arguments, through one Localizer created for the class.
 */
package com.obdelio.xmleditapp.cmd.help;

import com.obdelio.util.Localizer;

final class Msg {
    public static String msg(String key) {
        return localizer.msg(key);
    }

    public static String msg(String key, Object... args) {
        return localizer.msg(key, args);
    }

    // ---------------------------------------------------------------------

    private static final Localizer localizer =
        new Localizer(Msg.class);
}
