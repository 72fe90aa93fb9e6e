/*
 * Looks up localized message strings through one shared Localizer built from Msg.class; the
 * varargs form also passes arguments into the message.
 */
package com.obdelio.xmledit.cmd.character;

import com.obdelio.util.Localizer;

final class Msg
{
    // Public. ////////////////////////////////////////////////////////////

    public static String msg(String key)
    {
	return localizer.msg(key);
    }

    public static String msg(String key, Object... args)
    {
	return localizer.msg(key, args);
    }

    // Private. ///////////////////////////////////////////////////////////

    private final static Localizer localizer = new Localizer(Msg.class);
}
