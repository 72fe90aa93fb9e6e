/*
 * Form-control factory for numeric fields: createRenderer builds a NumberFieldRenderer and hands
 * it the style parameters, host element and attribute name before returning it.
 */
package com.obdelio.xmledit.cssext.form;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

public class NumberField extends FormattedField
{
    protected ValueEditorRenderer createRenderer(StyleValue[] values, 
						 Style style, 
						 StyledViewFactory svf,
						 Element host, Name attrName)
    {
	NumberFieldRenderer r = new NumberFieldRenderer();
	r.setParameters(values, style, svf, host, attrName);
	return r;
    }
}
