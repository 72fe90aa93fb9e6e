/*
 * Fetches localized messages for this package from one Localizer tied to this class, optionally
 * formatted with parameters.
 */
package com.obdelio.xmleditsrv.webview;

import com.obdelio.util.Localizer;

final class Msg
{
    private static final Localizer localizer = new Localizer(Msg.class);

    public static String msg(String msgid)
    {
        return localizer.msg(msgid);
    }

    public static String msg(String msgid, Object... params)
    {
        return localizer.msg(msgid, params);
    }
}
