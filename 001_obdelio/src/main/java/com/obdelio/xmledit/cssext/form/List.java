/*
 * Factory for the "list" value editor: it declares the accepted style parameters, including
 * labels, values, rows, selection and separator, and returns a ListRenderer configured from them
 * on each call.
 */
package com.obdelio.xmledit.cssext.form;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

/**
 * Corresponds to value editor factory "list".
 *
 */
public class List extends ValueEditorFactory 
{
	private static final String[] PARAMETER_NAMES = { 
		"labels", "values",
		"rows", "selection",
		"separator",
		"missing-color", "missing-background-color",
		"error-color", "error-background-color" 
	};

	protected String[] getParameterNames()
	{
		return PARAMETER_NAMES;
	}

	protected ValueEditorRenderer createRenderer(
		StyleValue[] parameters, Style style,
		StyledViewFactory svf, Element context, Name attrName)
	{
		// Each call gets its own renderer built from these parameters.
		ListRenderer vr = new ListRenderer();
		vr.setParameters(parameters, style, svf, context, attrName);
		return vr;
	}
}
