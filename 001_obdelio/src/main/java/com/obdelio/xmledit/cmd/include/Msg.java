/*
 * Resolves this package's localized messages by key through a Localizer created for Msg's class.
 */
package com.obdelio.xmledit.cmd.include;

import com.obdelio.util.Localizer;

final class Msg {
	private static final Localizer localizer =
		new Localizer(Msg.class);

	public static String msg(String key) {
		return localizer.msg(key);
	}

	public static String msg(String key, Object... args) {
		return localizer.msg(key, args);
	}
}
