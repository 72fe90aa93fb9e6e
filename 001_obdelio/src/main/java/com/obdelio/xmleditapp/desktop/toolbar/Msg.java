/*
 * Looks up this package's localized message strings by key, optionally formatted with arguments.
 */
package com.obdelio.xmleditapp.desktop.toolbar;

import com.obdelio.util.Localizer;

final class Msg
{
    private static final Localizer localizer = new Localizer(Msg.class);

    public static String msg(String key)
    {
	return localizer.msg(key);
    }

    public static String msg(String key, Object ... args)
    {
	return localizer.msg(key, args);
    }
}
