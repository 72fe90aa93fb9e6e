/*
 * Returns localized message text for this package from a Localizer bound to the Msg class, passing
 * along any parameters.
 */
package com.obdelio.xmleditapp.cmd.validate;

import com.obdelio.util.Localizer;

final class Msg
{
    private static final Localizer localizer = new Localizer(Msg.class);

    public static String msg(String key)
    {
        return (localizer.msg(key));
    }

    public static String msg(String key, Object... params)
    {
        return (localizer.msg(key, params));
    }
}
