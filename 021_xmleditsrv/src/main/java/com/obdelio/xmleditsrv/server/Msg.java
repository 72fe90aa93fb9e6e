/*
 * Fetches localized message text by identifier from a Localizer bound to this class, filling in
 * any given parameters.
 */
package com.obdelio.xmleditsrv.server;

import com.obdelio.util.Localizer;

final class Msg {
    private static final Localizer localizer = new Localizer(Msg.class);

    public static String msg(String id) {
        return localizer.msg(id);
    }

    public static String msg(String id, Object... params) {
        return localizer.msg(id, params);
    }
}
