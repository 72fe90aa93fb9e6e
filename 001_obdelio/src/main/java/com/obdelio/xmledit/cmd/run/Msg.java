/*
 * Fetches this package's localized messages, such as Run's error texts, from one Localizer built
 * on this class.
 */
package com.obdelio.xmledit.cmd.run;

import com.obdelio.util.Localizer;

final class Msg
{
    public static String msg(String key)
    {
	return localizer.msg(key);
    }

    public static String msg(String key, Object... args)
    {
	return localizer.msg(key, args);
    }

    private final static Localizer localizer = new Localizer(Msg.class);
}
