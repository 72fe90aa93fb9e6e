/*
 * Checkbox-style form control that draws a radio button. On each call it creates a
 * RadioButtonRenderer and configures it with the given parameters. Of the parameters, it declares
 * only the four colours used for missing and erroneous values.
 */
package com.obdelio.xmleditext.xhtml.form;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.cssext.form.CheckBox;
import com.obdelio.xmledit.cssext.form.ValueEditorRenderer;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

public final class RadioButton extends CheckBox
{
    protected String[] getParameterNames()
    {
        return PARAMETER_NAMES;
    }

    protected ValueEditorRenderer createRenderer(
        StyleValue[] params, Style style, StyledViewFactory svf, 
        Element context, Name attrName)
    {
        RadioButtonRenderer ret = new RadioButtonRenderer();
        ret.setParameters(params, style, svf, context, attrName);
        return ret;
    }

    protected static final String[] PARAMETER_NAMES = { 
        "missing-color", 
        "missing-background-color", 
        "error-color", 
        "error-background-color"
    };
}
