/*
 * Lists the style parameter names accepted by formatted text field factories: pattern, locale
 * parts, data type, columns and colors.
 */
package com.obdelio.xmledit.cssext.form;

public abstract class FormattedField extends TextField 
{
	private static final String[] PARAMETER_NAMES = { 
		"pattern", 
		"language", "country", "variant",
		"data-type",
		"columns",
		"missing-color", "missing-background-color",
		"error-color", "error-background-color" 
	};

	protected String[] getParameterNames()
	{
		return PARAMETER_NAMES;
	}
}
