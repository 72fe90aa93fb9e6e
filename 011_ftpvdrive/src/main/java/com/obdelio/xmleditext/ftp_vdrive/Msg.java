/*
 * Looks up this package's localized message texts by key, optionally with arguments, through one
 * Localizer tied to this class.
 */
package com.obdelio.xmleditext.ftp_vdrive;

import com.obdelio.util.Localizer;

final class Msg
{
    private static final Localizer localizer = new Localizer(Msg.class);

    public static String msg(String key) {
        return localizer.msg(key);
    }

    public static String msg(String key, Object... arg) {
        return localizer.msg(key, arg);
    }
}
