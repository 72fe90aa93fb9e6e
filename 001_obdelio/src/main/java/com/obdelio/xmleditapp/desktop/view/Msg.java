/*
 * Looks up localized message strings for this package through one shared Localizer tied to this
 * class, with an overload that also formats arguments into the text.
 */
package com.obdelio.xmleditapp.desktop.view;

import com.obdelio.util.Localizer;

final class Msg
{
    private static final Localizer localizer = new Localizer(Msg.class);

    public static String msg(String id)
    {
        return localizer.msg(id);
    }

    public static String msg(String id, Object... args)
    {
        return localizer.msg(id, args);
    }

}
