package com.obdelio.xmledit.stylesheet;

import com.obdelio.util.Localizer;

/**
 * Centralizes the internationalization of the messages used by the
 * style sheet loader and parser.
 */
final class Msg
{
    private static final Localizer localizer = new Localizer(Msg.class);

    public static String msg(String key)
    {
        return localizer.msg(key);
    }

    public static String msg(String key, Object... arguments)
    {
        return localizer.msg(key, arguments);
    }
}
