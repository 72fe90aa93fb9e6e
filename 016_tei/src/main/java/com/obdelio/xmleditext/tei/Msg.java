/*
 * Looks up localized messages for this package through one Localizer built from this class, with
 * or without format arguments.
 */
package com.obdelio.xmleditext.tei;

import com.obdelio.util.Localizer;

/**
 * {@link com.obdelio.util.Localizer} for this package.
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
