/*
 * Returns localized messages by key, with or without arguments, from one shared Localizer created
 * for this class.
 */
package com.obdelio.xmleditapp.cmd.diff;

import com.obdelio.util.Localizer;

final class Msg {
	public static String msg(String key) {
		return localizer.msg(key);
	}
	
	public static String msg(String key, Object... args) {
		return localizer.msg(key, args);
	}
	
	private static final Localizer localizer = new Localizer(Msg.class);
}
