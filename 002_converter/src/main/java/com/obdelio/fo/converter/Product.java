/*
 * Fixed product naming constants, with the long and full names built by concatenating name,
 * edition and version.
 */
package com.obdelio.fo.converter;

public final class Product
{
	private Product()
	{}

	public static final String NAME    = "ObdeLio XSL-FO Converter";
	public static final String EDITION = "Personal";
	public static final String VERSION = "4.6.1";

	public static final String LONG_NAME =
		NAME + " " + EDITION + " Edition";
	public static final String FULL_NAME =
		LONG_NAME + " " + VERSION;

	/**
	 * True exactly when EDITION is "Personal", so it is true as written.
	 */
	static final boolean IS_STAMPED = EDITION.equals("Personal");

	static void checkVersion()
	{}
}
