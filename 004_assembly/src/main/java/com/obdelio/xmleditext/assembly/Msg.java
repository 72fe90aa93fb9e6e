/*
 * Returns this add-on's localized text for a key through one shared Localizer, passing along any
 * arguments.
 */
package com.obdelio.xmleditext.assembly;

import com.obdelio.util.Localizer;

final class Msg {

    public static String msg(String key) {
        return localizer.msg(key);
    }

    public static String msg(String key, Object ...args) {
        return localizer.msg(key, args);
    }

    private static final Localizer localizer = new Localizer(Msg.class);
}
