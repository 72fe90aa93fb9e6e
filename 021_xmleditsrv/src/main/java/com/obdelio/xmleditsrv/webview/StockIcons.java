/*
 * Looks up icon character references by name. When the class loads, a static block copies the
 * name/code pairs of a flat array into a hash map, and the one lookup method reads from that map.
 */
package com.obdelio.xmleditsrv.webview;

import java.util.HashMap;

// Maps stock icon names to their character codes.
final class StockIcons
{
	// Listed by names. Each name is followed by the corresponding "&#xANNN;" code.
	private final static String[] ICON_LIST = {
		"left-bold", "&#xE795;",
		"right-bold", "&#xE796;",
		"cancel", "&#xE799;",
		"folder", "&#xE800;",
		"ok", "&#xE801;",
		"cancel-circled", "&#xE802;",
		"info-circled", "&#xE803;",
		"check", "&#xE804;",
		"down-dir", "&#xE805;",
		"up-dir", "&#xE806;",
		"left-dir", "&#xE807;",
		"right-dir", "&#xE808;",
		"help-circled", "&#xE809;",
		"attention", "&#xE80A;",
		"attention-circled", "&#xE80B;",
		"picture", "&#xE80C;",
		"backspace", "&#xE80D;",
		"minus-circled", "&#xE80E;",
		"ok-circled", "&#xE80F;",
		"cancel-squared", "&#xE810;",
		"plus-circled", "&#xE811;",
		"clipboard", "&#xE812;",
		"folder-open", "&#xE813;",
		"floppy", "&#xE814;",
		"triangle-1-se", "&#xE815;",
		"right-open", "&#xE816;",
		"server", "&#xE817;",
		"eye", "&#xE818;",
		"home", "&#xE819;",
		"drive", "&#xE81A;",
		"comment", "&#xE81B;",
		"plus", "&#xE81C;",
		"up-bold", "&#xE81D;",
		"minus", "&#xE81E;",
		"up-open", "&#xE81F;",
		"down-open", "&#xE820;",
		"replace", "&#xE821;",
		"menu", "&#xE94D;",
		"replace-all", "&#xEA9A;",
		"doc", "&#xF04A;",
		"check-empty", "&#xF096;",
		"plus-squared", "&#xF0FE;",
		"computer", "&#xF108;",
		"circle-empty", "&#xF10C;",
		"reply", "&#xF112;",
		"question", "&#xF128;",
		"minus-squared", "&#xF146;",
		"file", "&#xF15B;",
		"dot-circled", "&#xF192;",
		"settings", "&#xF1DE;",
		"trash", "&#xF1F8;",
		"toggle-off", "&#xF204;",
		"toggle-on", "&#xF205;",
		"hourglass", "&#xF254;",
		"user", "&#xF2BE;"
	};
	
	/**
	 * Filled only by the static block below, so every lookup sees all listed pairs.
	 */
	private final static HashMap<String, String> ICON_MAP = new HashMap();

	static {
		// Steps by two: an even index holds a name and the next index holds its code. For example,
		// i = 0 maps "left-bold" to "&#xE795;". The array length must stay even, or i + 1 runs
		// past the end.
		for (int i = 0, n = ICON_LIST.length; i < n; i += 2) {
			// If a name is listed twice, the later pair replaces the earlier one.
			ICON_MAP.put(ICON_LIST[i], ICON_LIST[i + 1]);
		}
	}
	
	// Return the stock icon's code, like "&#x42;", or null if the stock icon's name
	// is invalid.
	public static String getCode(String name)
	{
		// HashMap.get returns null for an unknown name, and also for a null name.
		return ICON_MAP.get(name);
	}
}
