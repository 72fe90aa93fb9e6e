/*
 * Form control factory for a file name field, which is an enhanced text field with a button. It
 * declares the style parameters it accepts and creates a FileNameFieldRenderer configured from
 * them.
 */
package com.obdelio.xmledit.cssext.form;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

public class FileNameField extends EnhancedField {
    // ------------------------------------------------------------------------
    // <FileNameField>
    // ------------------------------------------------------------------------

    public FileNameField() {
    }

    // ------------------------------------------------------------------------
    // <EnhancedField>
    // ------------------------------------------------------------------------

    private static final String[] PARAMETER_NAMES = {
        "absolute",
        "directory",
        "save",
        "url",
        "columns",
        "missing-color",
        "missing-background-color",
        "error-color",
        "error-background-color"
    };

    protected String[] getParameterNames() {
        // Returns the shared static array itself, not a copy.
        return PARAMETER_NAMES;
    }

    protected ValueEditorRenderer createRenderer(
                                      StyleValue[] parameters,
                                      Style style,
                                      StyledViewFactory sviewFactory,
                                      Element context,
                                      Name name) {
        FileNameFieldRenderer renderer = new FileNameFieldRenderer();
        // The renderer reads its parameters here; of the listed names, "columns" is handled by
        // EnhancedFieldRenderer.setParameters.
        renderer.setParameters(parameters, style, sviewFactory, context, name);
        return renderer;
    }
}
