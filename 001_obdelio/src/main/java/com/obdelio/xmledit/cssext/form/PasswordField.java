/*
 * Form-control factory for password fields: it reuses the text-field factory, but createRenderer
 * builds a PasswordFieldRenderer and passes it the style parameters.
 */
package com.obdelio.xmledit.cssext.form;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

public class PasswordField extends TextField
{
    protected ValueEditorRenderer createRenderer(StyleValue[] values, 
						 Style style, 
						 StyledViewFactory svf,
						 Element host, Name attrName)
    {
	PasswordFieldRenderer r = new PasswordFieldRenderer();
	r.setParameters(values, style, svf, host, attrName);
	return r;
    }
}
