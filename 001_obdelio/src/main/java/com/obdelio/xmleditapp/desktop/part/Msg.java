/*
 * Gives this package localized message lookup through a Localizer bound to this class, with
 * optional formatting arguments.
 */
package com.obdelio.xmleditapp.desktop.part;

import com.obdelio.util.Localizer;

final class Msg {
    private static final Localizer localizer =
        new Localizer(Msg.class);

    public static String msg(String name) {
        return localizer.msg(name);
    }

    public static String msg(String name, Object... arguments) {
        return localizer.msg(name, arguments);
    }
}
