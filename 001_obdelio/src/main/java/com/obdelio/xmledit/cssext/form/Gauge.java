/*
 * Factory for the "gauge" value editor: it declares the style parameters a gauge accepts, and each
 * createRenderer call builds a new GaugeRenderer configured from them.
 */
package com.obdelio.xmledit.cssext.form;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

/**
 * Corresponds to value editor factory "gauge".
 *
 */
public class Gauge extends ValueEditorFactory 
{
	private static final String[] PARAMETER_NAMES = { 
		"min", "max", "step",
		"high", "low", "optimum", 
		"thumb",
		"high-color", "low-color", "optimum-color",
		"width", "height",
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
		// setParameters must run before the renderer is returned, since it fills every gauge
		// setting.
		GaugeRenderer vr = new GaugeRenderer();
		vr.setParameters(parameters, style, svf, context, attrName);
		return vr;
	}
}
