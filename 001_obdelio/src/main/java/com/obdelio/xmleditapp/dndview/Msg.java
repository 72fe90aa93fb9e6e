/*
 * Returns this package's localized messages, plain or with params, through one shared Localizer
 * built from this class.
 */
package com.obdelio.xmleditapp.dndview;

import com.obdelio.util.Localizer;

final class Msg
{
    private final static Localizer localizer = new Localizer(Msg.class);

    public static String msg(String label)
    {
        return localizer.msg(label);
    }

    public static String msg(String label, Object... params)
    {
        return localizer.msg(label, params);
    }
}
