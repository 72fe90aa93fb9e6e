/*
 * Looks up localized message texts by key for this package, optionally with format arguments,
 * through a Localizer tied to this class.
 */
package com.obdelio.xmleditext.paste_from_word.engine;

import com.obdelio.util.Localizer;

final class Msg
{
    public static String msg(String key)
    {
        return localizer.msg(key);
    }
    
    public static String msg(String key, Object... args)
    {
        return localizer.msg(key, args);
    }
    
    private static final Localizer localizer = new Localizer(Msg.class);
}
