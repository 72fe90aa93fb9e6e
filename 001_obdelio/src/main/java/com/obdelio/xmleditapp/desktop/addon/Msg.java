/*
 * Looks up this package's localized messages by key through a single shared Localizer tied to this
 * class.
 */
package com.obdelio.xmleditapp.desktop.addon;

import com.obdelio.util.Localizer;

final class Msg {
    private static final Localizer localizer = new Localizer(Msg.class);

    public static String msg(String key) {
        return localizer.msg(key);
    }

    public static String msg(String key, Object... params) {
        return localizer.msg(key, params);
    }
}
