/*
 * Forwards message lookups, with or without format arguments, to one Localizer bound to this
 * class, for use by the package's other classes.
 */
package com.obdelio.xmleditapp.cmd.object;

import com.obdelio.util.Localizer;

/**
 * A simple interface to com.obdelio.util.Localizer.
 */
final class Msg
{
    private static final Localizer localizer = new Localizer(Msg.class);

    public static String msg(String key)
    {
        return localizer.msg(key);
    }

    public static String msg(String key, Object... args)
    {
        return localizer.msg(key, args);
    }
}
