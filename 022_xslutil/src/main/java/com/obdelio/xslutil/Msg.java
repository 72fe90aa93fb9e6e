package com.obdelio.xslutil;

import com.obdelio.util.Localizer;

/**
 * Localizable messages.
 */
final class Msg
{
    /**
     * A single Localizer shared by every message lookup in this package.
     */
    private static Localizer localizer = new Localizer(Msg.class);

    /**
     * Returns the localized equivalent of msgId.
     */
    public static String msg(String msgId)
    {
        return localizer.msg(msgId);
    }

    /**
     * Returns the localized equivalent of msgId after substituting each possible
     * placeholder with args.
     *
     * @see #msg
     * @see Localizer#msg
     */
    public static String msg(String msgId, Object... args)
    {
        // Placeholders are filled from args. For example, Start passes the directory that could
        // not be listed.
        return localizer.msg(msgId, args);
    }
}
