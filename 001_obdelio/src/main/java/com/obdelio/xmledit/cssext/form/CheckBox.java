/*
 * Factory for check-box attribute editors. It declares the parameter names a check box accepts and
 * builds a CheckBoxRenderer configured from the style parameters for one element attribute.
 */
package com.obdelio.xmledit.cssext.form;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

public class CheckBox extends ValueEditorFactory
{
    /**
     * The accepted names; getParameterNames hands out this shared array, which subclasses can also
     * reach.
     */
    protected static final String[] PARAMETER_NAMES = {
        "label",
        "unchecked-value",
        "checked-value",
        "allow-empty-checked-value",
        "remove-value",
        "missing-color",
        "missing-background-color",
        "error-color",
        "error-background-color"
    };

    protected String[] getParameterNames()
    {
        return PARAMETER_NAMES;
    }

    protected ValueEditorRenderer createRenderer(
        StyleValue[] params, Style style, StyledViewFactory styledViewFactory,
        Element element, Name attrName)
    {
        CheckBoxRenderer renderer = new CheckBoxRenderer();
        renderer.setParameters(params, style, styledViewFactory, element, attrName);
        return renderer;
    }
}
