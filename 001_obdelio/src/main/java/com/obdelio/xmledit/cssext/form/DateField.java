/*
 * Factory for the date-field control: it keeps FormattedField's behavior and returns a new
 * DateFieldRenderer configured from the given style parameters on each call.
 */
package com.obdelio.xmledit.cssext.form;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

public class DateField extends FormattedField {
    protected ValueEditorRenderer createRenderer(
	StyleValue[] parameters, Style style, StyledViewFactory svf, 
	Element element, Name name) {

	DateFieldRenderer renderer = new DateFieldRenderer();
	renderer.setParameters(parameters, style, svf, element, name);
	return renderer;
    }
}
