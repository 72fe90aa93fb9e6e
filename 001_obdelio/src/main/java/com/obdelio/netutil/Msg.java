/*
 * Forwards keys and arguments to one shared Localizer, the source of this package's dialog labels
 * and error messages.
 */
package com.obdelio.netutil;

import com.obdelio.util.Localizer;

final class Msg {
    private static final Localizer localizer = new Localizer(Msg.class);

    public static String msg(String key) {
        return localizer.msg(key);
    }

    public static String msg(String key, Object ... params) {
        return localizer.msg(key, params);
    }
}
