/*
 * Base factory for date picker controls: each subclass fixes a DatePickerType, and every
 * createRenderer call builds a new DatePickerRenderer for that type, configured from the style
 * parameters.
 */
package com.obdelio.xmledit.cssext.form;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

public abstract class DatePickerBase extends EnhancedField {
    // format, pattern, language, country, variant, columns, 
    // missing-color, missing-background-color, 
    // error-color, error-background-color
    private static final String[] PARAMETER_NAMES = {
        "format",
        "pattern",
        "language",
        "country",
        "variant",
        "columns",
        "missing-color",
        "missing-background-color",
        "error-color",
        "error-background-color"
    };

    /**
     * Set once by the subclass constructor and passed unchanged to every renderer this factory
     * creates.
     */
    private DatePickerType pick;

    protected DatePickerBase(DatePickerType pick) {
        this.pick = pick;
    }

    protected String[] getParameterNames() {
        return PARAMETER_NAMES;
    }

    protected ValueEditorRenderer createRenderer(
	StyleValue[] parameters, Style style, StyledViewFactory svf, 
	Element element, Name name) {

        DatePickerRenderer renderer = new DatePickerRenderer(pick);
	renderer.setParameters(parameters, style, svf, element, name);
        return renderer;
    }
}
