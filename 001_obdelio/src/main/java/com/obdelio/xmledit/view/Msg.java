package com.obdelio.xmledit.view;

import com.obdelio.util.Localizer;

/**
 * Internationalization. This class is intended to be used ONLY by
 * this package.
 */
/*package*/ final class Msg
{
    /**
     * Messages are looked up by the Localizer bound to this class.
     */
    private static final Localizer localizer = new Localizer(Msg.class);

    /**
     * @param key message key. Must not be null.
     */
    public static String msg(String key)
    {
	return localizer.msg(key);
    }

    /**
     * @param parameters  parameters to insert into the "{0}",
     * "{1}", "{2}", ... slots of the identified message.
     */
    public static String msg(String key, Object... parameters)
    {
	// parameters fill the {0}, {1}, ... slots in order.
	return localizer.msg(key, parameters);
    }
}
