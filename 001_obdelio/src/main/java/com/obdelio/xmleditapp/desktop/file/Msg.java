/*
 * Looks up this package's localized messages by key through a Localizer bound to this class,
 * optionally with arguments.
 */
package com.obdelio.xmleditapp.desktop.file;

import com.obdelio.util.Localizer;

final class Msg {
    private static final Localizer localizer = new Localizer(Msg.class);

    public static String msg(String key) {
	return localizer.msg(key);
    }

	public static String msg(String key, Object ... arguments) {
		return localizer.msg(key, arguments);
	}
}
