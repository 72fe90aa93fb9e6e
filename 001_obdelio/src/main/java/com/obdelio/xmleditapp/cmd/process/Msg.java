/*
 * Looks up localized message text for this package through one shared Localizer and formats any
 * arguments into it.
 */
package com.obdelio.xmleditapp.cmd.process;

import com.obdelio.util.Localizer;

final class Msg {
    private static final Localizer localizer = new Localizer(Msg.class);

    public static String msg(String key) {
        return localizer.msg(key);
    }

    public static String msg(String key, Object ... arguments) {
        return localizer.msg(key, arguments);
    }
}
