/*
 * Looks up this package's localized messages by id, optionally formatting arguments into them,
 * through one Localizer.
 */
package com.obdelio.xml.xed;

import com.obdelio.util.Localizer;

/*package*/ final class Msg
{
    private static Localizer localizer = new Localizer(Msg.class);

    public static String msg(String id)
    {
        return localizer.msg(id);
    }

    public static String msg(String id, Object... args)
    {
        return localizer.msg(id, args);
    }
}
