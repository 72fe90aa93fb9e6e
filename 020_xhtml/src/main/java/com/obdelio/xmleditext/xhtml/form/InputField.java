/*
 * Text-field form control whose renderer adds a full-match validation pattern and a leading icon
 * to the base text field. It declares the parameter names it accepts, and on each call it creates
 * a new InputFieldRenderer and configures it with the given parameters.
 */
package com.obdelio.xmleditext.xhtml.form;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.cssext.form.TextField;
import com.obdelio.xmledit.cssext.form.ValueEditorRenderer;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

public class InputField extends TextField
{
    protected String[] getParameterNames()
    {
        return PARAMETER_NAMES;
    }

    protected ValueEditorRenderer createRenderer(
        StyleValue[] params, Style style, StyledViewFactory svf, 
        Element context, Name attrName)
    {
        InputFieldRenderer ret = new InputFieldRenderer();
        ret.setParameters(params, style, svf, context, attrName);
        return ret;
    }

    /**
     * Only "pattern" and "icon" are read in InputFieldRenderer; the whole parameter list is also
     * passed on to super.setParameters.
     */
    private static final String[] PARAMETER_NAMES = { 
        "icon", "pattern", "columns",
        "missing-color", 
        "missing-background-color", 
        "error-color", 
        "error-background-color",
    };
}
