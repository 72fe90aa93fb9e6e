/*
 * Forwards message lookups, with or without format arguments, to one Localizer built for this
 * class.
 */
package com.obdelio.xmledit.styledgadget;

import com.obdelio.util.Localizer;

final class Msg {
	private static final Localizer localizer = new Localizer(Msg.class);

	public static String msg(String key) {
		return localizer.msg(key);
	}

	public static String msg(String key, Object... args) {
		return localizer.msg(key, args);
	}
}
