/*
 * Static access to localized messages through a Localizer built from this class; the varargs form
 * fills parameters into a message, for example the file count or the filter description.
 */
package com.obdelio.xmleditext.xhtml.form;

import com.obdelio.util.Localizer;

final class Msg
{
    public static String msg(String key)
    {
        return localizer.msg(key);
    }

    public static String msg(String key, Object... params)
    {
        return localizer.msg(key, params);
    }

    private static final Localizer localizer = new Localizer(Msg.class);
}
