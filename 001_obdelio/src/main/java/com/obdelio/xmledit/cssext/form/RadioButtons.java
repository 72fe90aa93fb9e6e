/*
 * Form-control factory for radio buttons: it declares the parameter names the control accepts and
 * builds a RadioButtonsRenderer set up from the style values, host element and attribute name.
 */
package com.obdelio.xmledit.cssext.form;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

public class RadioButtons extends ValueEditorFactory
{
    protected String[] getParameterNames()
    {
	// Returns the shared static array itself, so callers must not modify it.
	return PARAMETER_NAMES;
    }

    protected ValueEditorRenderer createRenderer(StyleValue[] values, 
						 Style style, 
						 StyledViewFactory svf,
						 Element host, Name attrName)
    {
	RadioButtonsRenderer r = new RadioButtonsRenderer();
	r.setParameters(values, style, svf, host, attrName);
	return r;
    }

    // ///////////////////////////////////////////////////////////////////////

    private static final String[] PARAMETER_NAMES = {
	"labels", "values", "columns", "rows", 
	"selection", "separator",
	"missing-color", "missing-background-color",
	"error-color", "error-background-color"
    };
}
