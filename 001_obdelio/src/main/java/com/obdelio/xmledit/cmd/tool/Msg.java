/*
 * Looks up localized messages for this package's commands by message id, optionally formatting
 * arguments, through one shared Localizer tied to this class.
 */
package com.obdelio.xmledit.cmd.tool;

import com.obdelio.util.Localizer;

final class Msg
{
    public static String msg(String id)
    {
        return localizer.msg(id);
    }

    public static String msg(String id, Object... args)
    {
        return localizer.msg(id, args);
    }

    private static final Localizer localizer = new Localizer(Msg.class);
}
