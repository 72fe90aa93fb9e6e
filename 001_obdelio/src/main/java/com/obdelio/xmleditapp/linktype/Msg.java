/*
 * Looks up this package's localized messages by id, with or without arguments, through one shared
 * Localizer built for this class.
 */
package com.obdelio.xmleditapp.linktype;

import com.obdelio.util.Localizer;

final class Msg {
    public static String msg(String id) {
        return localizer.msg(id);
    }

    public static String msg(String id, Object... args) {
        return localizer.msg(id, args);
    }

    private static final Localizer localizer = new Localizer(Msg.class);
}
