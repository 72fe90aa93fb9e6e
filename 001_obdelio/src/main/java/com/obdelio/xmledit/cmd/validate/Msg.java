/*
 * Looks up localized strings for this package through one shared Localizer bound to this class,
 * with or without format arguments.
 */
package com.obdelio.xmledit.cmd.validate;

import com.obdelio.util.Localizer;

final class Msg
{
    private static final Localizer localizer;

    static {
        localizer = new Localizer(Msg.class);
    }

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
