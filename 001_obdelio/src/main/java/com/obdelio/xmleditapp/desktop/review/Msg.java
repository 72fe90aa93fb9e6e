/*
 * Looks up localized messages for this package through one Localizer tied to this class,
 * optionally with format arguments.
 */
package com.obdelio.xmleditapp.desktop.review;

import com.obdelio.util.Localizer;

// Localized messages.
final class Msg
{
    private static final Localizer localizer = new Localizer(Msg.class);

    public static String msg(String name)
    {
        return localizer.msg(name);
    }

    public static String msg(String name, Object ... arguments)
    {
        return localizer.msg(name, arguments);
    }
}
