/*
 * Looks up localized message text by key, with optional arguments, through a Localizer bound to
 * this class.
 */
package com.obdelio.xmleditsrv.cmd;

import com.obdelio.util.Localizer;

final class Msg {
	public static String msg(String key) {
		return localizer.msg(key);
	}

	public static String msg(String key, Object ... args) {
		return localizer.msg(key, args);
	}

	private static final Localizer localizer = new Localizer(Msg.class);
}
