/*
 * Looks up localized messages through one Localizer bound to this class; both overloads only
 * delegate to it, the second passing arguments as well.
 */
package com.obdelio.xmledit.cssext;

import com.obdelio.util.Localizer;

final class Msg
{
    public static String msg(String key)
    {
        return localizer.msg(key);
    }

    public static String msg(String key, Object... args)
    {
        return localizer.msg(key, args);
    }

    // ---------------------------------------------------------------------
    // Private

    private static final Localizer localizer = new Localizer(Msg.class);
}
