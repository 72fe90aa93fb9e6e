package com.obdelio.xmledit.cmd.edit;

import com.obdelio.util.Localizer;

/**
 * Message bundle in the ResourceBundle sense.
 */
final class Msg
{
    /**
     * A single Localizer, resolved against Msg.class, serves every message key in this package.
     */
    private final static Localizer localizer = 
	new Localizer(Msg.class);

    /**
     * Returns a translated message having no arguments.
     */
    public static String msg(String key)
    {
	return localizer.msg(key);
    }

    /**
     * Returns a translated message having arguments.
     */
    public static String msg(String key, Object... args)
    {
	return localizer.msg(key, args);
    }
}
