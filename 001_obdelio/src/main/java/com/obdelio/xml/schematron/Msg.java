/*
 * Looks up this package's messages by key, such as "cannotLoadGrammar", through a single Localizer
 * created for the Msg class.
 */
package com.obdelio.xml.schematron;

import com.obdelio.util.Localizer;

final class Msg
{
    private static Localizer localizer = new Localizer(Msg.class);

    public static String msg(String key)
    {
        return localizer.msg(key);
    }

    public static String msg(String key, Object... arguments)
    {
        return localizer.msg(key, arguments);
    }
}
