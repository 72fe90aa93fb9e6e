/*
 * Looks up localized message text by key, optionally formatted with arguments, through one
 * Localizer created for this class.
 */
package com.obdelio.xmleditext.paste_from_word;

import com.obdelio.util.Localizer;

class Msg {
    private static final Localizer localizer =
        new Localizer(Msg.class);

    public static String msg(String key)
    {
        return localizer.msg(key);
    }

    public static String msg(String key, Object ... args)
    {
        return localizer.msg(key, args);
    }
}
