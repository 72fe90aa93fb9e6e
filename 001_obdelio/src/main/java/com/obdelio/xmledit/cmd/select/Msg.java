/*
 * Looks up localized messages for this package through a Localizer bound to this class; the
 * varargs form fills in the message arguments.
 */
package com.obdelio.xmledit.cmd.select;

import com.obdelio.util.Localizer;

final class Msg {
    private static final Localizer localizer = new Localizer(Msg.class);

    public static String msg(String resourceName) {
	return localizer.msg(resourceName);
    }

    public static String msg(String resourceName, Object... args) {
	return localizer.msg(resourceName, args);
    }
}
