/*
 * Looks up this package's localized message strings through one Localizer bound to this class,
 * with optional format arguments.
 */
package com.obdelio.xmleditapp.cmd.spell;

import com.obdelio.util.Localizer;

final class Msg
{
    private static final Localizer localizer = new Localizer(Msg.class);

    static public String msg(String key)
    {
        return localizer.msg(key);
    }

    static public String msg(String key, Object... args)
    {
        return localizer.msg(key, args);
    }
}
