/*
 * Supplies the 'text-field' style extension: it lists the parameters that are accepted and creates
 * a TextFieldRenderer configured from the style values. After the base factory builds the editor,
 * it makes the editor horizontally stretchable when the renderer has no positive column count.
 */
package com.obdelio.xmledit.cssext.form;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

/**
 An implementation of the ObdeLio form elements/attributes text field
 style extension ('text-field' name).
 */
public class TextField extends ValueEditorFactory
{
	/**
	 * Accepted parameter names: columns plus the color parameters for missing and invalid values.
	 */
	private static final String[] PARAMETER_NAMES = new String[] {
		"columns",
		"missing-color", "missing-background-color",
		"error-color", "error-background-color",
	};

	protected String[] getParameterNames()
	{
		return PARAMETER_NAMES;
	}

	public Gadget createGadget(
		StyledElementView view, StyledElementViewPart.Role role,
		Style resolvedStyle, StyleValue[] value, StyledViewFactory factory)
	{
		ValueEditorVP editor = (ValueEditorVP)
			super.createGadget(view, role, resolvedStyle, value, factory);

		TextFieldRenderer renderer = (TextFieldRenderer) editor.getRenderer();

		// The text field is X-stretchable unless a number of columns
		// is specified.

		if (renderer.columns <= 0) {
			editor.setXStretchable(true);
		}

		return editor;
	}

	protected ValueEditorRenderer createRenderer(
		StyleValue[] value, Style resolvedStyle, StyledViewFactory factory,
		Element element, Name attributeName)
	{
		// A new renderer is built for each call; its columns field is what createGadget checks for
		// stretching.
		TextFieldRenderer renderer = new TextFieldRenderer();
		renderer.setParameters(
			value, resolvedStyle, factory,
			element, attributeName);

		return renderer;
	}
}
