/*
 * Looks up localized message text by key through one localizer created for this class, passing
 * along any arguments.
 */
package com.obdelio.xmledit.control;

import com.obdelio.util.Localizer;

final class Msg
{
    private final static Localizer localizer = new Localizer(Msg.class);

    public static String msg(String key)
    {
        return localizer.msg(key);
    }

    public static String msg(String key, Object... arguments)
    {
        return localizer.msg(key, arguments);
    }
}
