/*
 * Holds a string as data for AnyDataType and returns it unchanged, both as its value and as its
 * formatted form.
 */
package com.obdelio.xml.validate;

import com.obdelio.xml.name.NamespaceToPrefixes;

/**
For DataType AnyDataType.
*/
public final class AnyData implements Data
{
	/**
	 * Stored as given with no check, so a null passed to the constructor is kept and returned.
	 */
	private String string;

	public AnyData(String string) {
		this.string = string;
	}
	
	public String getString() {
		return string;
	}

	public String formatData(NamespaceToPrefixes namespaceToPrefixes) {
		return string;
	}
}
