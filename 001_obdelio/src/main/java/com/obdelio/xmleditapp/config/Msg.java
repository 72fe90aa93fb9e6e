/*
 * Static front to a Localizer bound to this class, building messages by key with optional
 * parameters.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.util.Localizer;

/**
 * @exclude
 */
final class Msg
{
    private static final Localizer localizer = new Localizer(Msg.class);

    public static String msg(String key)
    {
        return localizer.msg(key);
    }

    public static String msg(String key, Object... params)
    {
        return localizer.msg(key, params);
    }
}
