/*
 * Looks up localized messages by key, with optional arguments, through one Localizer shared by all
 * callers.
 */
package com.obdelio.xml.wxs.load;

import com.obdelio.util.Localizer;

// Localized error messages.
final class Msg {
	private static Localizer localizer = new Localizer(Msg.class);

	public static String msg(String key) {
		return localizer.msg(key);
	}

	public static String msg(String key, Object... args) {
		return localizer.msg(key, args);
	}
}
