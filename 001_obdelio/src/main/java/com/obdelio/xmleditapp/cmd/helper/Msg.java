/*
 * Looks up localized message texts, optionally formatted with arguments, through a Localizer bound
 * to this class.
 */
package com.obdelio.xmleditapp.cmd.helper;

import com.obdelio.util.Localizer;

final class Msg
    {
    private static final Localizer localizer = new Localizer(Msg.class);

    public static String msg(String key)
	{ return localizer.msg(key); }

    public static String msg(String key, Object... arguments)
	{ return localizer.msg(key, arguments); }
    }
