/*
 * Gives this package's classes localized messages by key, optionally with arguments, from one
 * Localizer created for this class.
 */
package com.obdelio.xmleditapp.desktop.help;

import com.obdelio.util.Localizer;

final class Msg
{
    private static final Localizer localizer = new Localizer(Msg.class);
    
    public static String msg(String key)
    {
        return localizer.msg(key);
    }

    public static String msg(String key, 
                             Object... args)                             
    {
        return localizer.msg(key, args);
    }
}
