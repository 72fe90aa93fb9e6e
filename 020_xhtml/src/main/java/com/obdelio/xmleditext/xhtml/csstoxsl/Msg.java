/*
 * Looks up localized messages for this package by key through a Localizer bound to Msg, optionally
 * formatting them with arguments.
 */
package com.obdelio.xmleditext.xhtml.csstoxsl;

import com.obdelio.util.Localizer;

final class Msg
{
    private static final Localizer localizer = new Localizer(Msg.class);

    public static String
    msg(String msgKey)
    {
	return localizer.msg(msgKey);
    }

    public static String
    msg(String msgKey, Object... args)
    {
	return localizer.msg(msgKey, args);
    }
}
