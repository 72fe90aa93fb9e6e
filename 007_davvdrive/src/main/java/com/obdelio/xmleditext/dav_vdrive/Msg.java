/*
 * Fetches this package's localized messages through one shared Localizer keyed on this class,
 * formatting any arguments into them.
 */
package com.obdelio.xmleditext.dav_vdrive;

import com.obdelio.util.Localizer;

final class Msg {
	private static Localizer localizer = new Localizer(Msg.class);

	public static String msg(String key) {
		return localizer.msg(key);
	}

	public static String msg(String key, Object... args) {
		return localizer.msg(key, args);
	}
}
