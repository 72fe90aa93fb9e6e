/*
 * Looks up localized messages for this package by key, with optional format arguments, through one
 * shared Localizer.
 */
package com.obdelio.xmleditext.whc;

import com.obdelio.util.Localizer;

final class Msg
{
    private static final Localizer localizer = new Localizer(Msg.class);
    
    public static String msg(String key)
    {
        return localizer.msg(key);
    }

    public static String msg(String key, Object ... args)
    {
        return localizer.msg(key, args);
    }
}
