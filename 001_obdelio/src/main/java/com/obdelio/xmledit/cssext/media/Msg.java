/*
 * Gives this package's code its localized message strings by key, with optional format arguments,
 * through one shared Localizer built for this class.
 */
package com.obdelio.xmledit.cssext.media;

import com.obdelio.util.Localizer;

final class Msg {
    private static final Localizer localizer = new Localizer(Msg.class);

    public static String msg(String key) {
        return localizer.msg(key);
    }

    public static String msg(String key, Object... args) {
        return localizer.msg(key, args);
    }
}
