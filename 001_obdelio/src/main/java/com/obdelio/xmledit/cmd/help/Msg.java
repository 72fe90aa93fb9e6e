/*
 * Looks up localized messages for this package through one Localizer tied to this class; the
 * varargs form fills values into the message.
 */
package com.obdelio.xmledit.cmd.help;

import com.obdelio.util.Localizer;

final class Msg {
    public static String msg(String key) {
	return localizer.msg(key);
    }
    
    public static String msg(String key, Object... vals) {
	return localizer.msg(key, vals);
    }
       
    private static final Localizer localizer = new Localizer(Msg.class);
}
