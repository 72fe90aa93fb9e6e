/*
 * Looks up localized messages for this package through one shared Localizer, with or without
 * format arguments.
 */
package com.obdelio.xmledit.cssext.form;

import com.obdelio.util.Localizer;

final class Msg
{
    public static String msg(String key)
    {
	return localizer.msg(key);
    }

    public static String msg(String key, Object ... objects)
    {
	return localizer.msg(key, objects);
    }

    private final static Localizer localizer = new Localizer(Msg.class);
}
