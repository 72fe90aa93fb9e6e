package com.obdelio.xmledit.edit;

import com.obdelio.util.Localizer;

/**
 * Helper class to access messages from this edit package.
 */
final class Msg
{
    /**
     * Messages come from the Localizer created for this class.
     */
    public static String msg(String key)
    {
        return localizer.msg(key);
    }

    public static String msg(String key, Object... args)
    {
        return localizer.msg(key, args);
    }

    //

    private static final Localizer localizer = new Localizer(Msg.class);
}
