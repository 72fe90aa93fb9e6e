/*
 * Returns localized message texts for this package through a Localizer bound to Msg, with optional
 * arguments.
 */
package com.obdelio.xmleditapp.desktop.gui;

import com.obdelio.util.Localizer;

final class Msg
{
    private static final Localizer localizer = new Localizer(Msg.class);

    public static String msg(String key)
    {
	return localizer.msg(key);
    }

    public static String msg(String key, Object ... arg)
    {
	return localizer.msg(key, arg);
    }
}
