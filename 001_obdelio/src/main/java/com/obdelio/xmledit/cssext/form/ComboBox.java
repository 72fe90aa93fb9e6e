/*
 * Factory for the combo-box form control: it lists the parameter names it accepts and builds a
 * ComboBoxRenderer from the given parameters.
 */
package com.obdelio.xmledit.cssext.form;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

public class ComboBox extends ValueEditorFactory {
    // labels, values, missing-color, missing-background-color, 
    // error-color, error-background-color
    private static final String[] PARAMETER_NAMES = {
        "labels",
        "values",
        "missing-color",
        "missing-background-color",
        "error-color",
        "error-background-color"
    };

    protected String[] getParameterNames() {
        return PARAMETER_NAMES;
    }

    /**
     * Every call builds a new renderer and passes all arguments to its setParameters unchanged.
     */
    protected ValueEditorRenderer createRenderer(
	StyleValue[] parameters, Style style, StyledViewFactory svf, 
	Element element, Name name) {

        ComboBoxRenderer renderer = new ComboBoxRenderer();
	renderer.setParameters(parameters, style, svf, element, name);
        return renderer;
    }
}
