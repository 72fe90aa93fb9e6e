/*
 * Numeric datatypes a number field can use, with a test for the integer ones and a
 * case-insensitive lookup by name.
 */
package com.obdelio.xmledit.cssext.form;

public enum NumberType
{
    BYTE, SHORT, INT, LONG, FLOAT, DOUBLE, UNSPECIFIED; 

    public boolean isInteger()
    {
	switch (this) {
	case BYTE:
	case SHORT:
	case INT:
	case LONG:
	    return true;

	default:
	    return false;
	}
    }

    /**
     * Returns null for null or unrecognised names, and never returns UNSPECIFIED. Lower-casing
     * uses the root locale, so "INT" matches whatever the default locale is.
     */
    public static NumberType fromString(String name)
    {
	NumberType result = null;

	if (name != null) {
	    name = name.toLowerCase(java.util.Locale.ROOT);
	    if ("byte".equals(name))
		result = BYTE;
	    else if ("short".equals(name))
		result = SHORT;
	    else if ("int".equals(name))
		result = INT;
	    else if ("long".equals(name))
		result = LONG;
	    else if ("float".equals(name))
		result = FLOAT;
	    else if ("double".equals(name))
		result = DOUBLE;
	}

	return result;
    }
}
