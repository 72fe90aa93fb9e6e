package com.obdelio.xmleditext.xhtml.iframe;

import com.obdelio.util.Localizer;

/**
 * Localized messages used by this package.
 */
final class Msg
{
    public static String msg(String key)
    {
        return localizer.msg(key);
    }

    /**
     * The arguments are handed to the localizer to fill in the message for key.
     */
    public static String msg(String key, Object... arguments)
    {
        return localizer.msg(key, arguments);
    }

   /**
    * The Localizer used by this package. Usage:
    *<pre>
    *  Msg.msg("the.message.key");
    *  Msg.msg("the.message.key", arguments);
    *</pre>
    */
    private final static Localizer localizer = new Localizer(Msg.class);
}
