/*
 * Looks up localized strings by key through one shared Localizer tied to this class, optionally
 * formatting them with arguments.
 */
package com.obdelio.xmleditext.json_docformat;

import com.obdelio.util.Localizer;

class Msg
{
    private final static Localizer localizer = new Localizer(Msg.class);

    public static String msg(String key)
    {
        return localizer.msg(key);
    }

    public static String msg(String key, Object... args)
    {
        return localizer.msg(key, args);
    }
}
