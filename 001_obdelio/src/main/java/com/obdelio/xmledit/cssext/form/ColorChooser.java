/*
 * Factory for color chooser attribute editors. It lists the parameter names a color chooser
 * accepts and returns a ColorChooserRenderer configured with the given parameters, style, factory,
 * element and attribute name.
 */
package com.obdelio.xmledit.cssext.form;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

public class ColorChooser extends ValueEditorFactory
{
    /**
     * The swatch size names plus the colors used for missing and error states.
     */
    private static final String[] PARAMETER_NAMES = {
        "swatch-width",
        "swatch-height",
        "missing-color",
        "missing-background-color",
        "error-color",
        "error-background-color"};

    protected String[] getParameterNames()
    {
        return PARAMETER_NAMES;
    }

    protected ValueEditorRenderer createRenderer(
        StyleValue[] params, Style style, StyledViewFactory styledViewFactory,
        Element element, Name attrName)
    {
        ColorChooserRenderer renderer = new ColorChooserRenderer();
        renderer.setParameters(params, style, styledViewFactory, element, attrName);
        return renderer;
    }
}
