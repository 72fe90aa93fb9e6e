/*
 * Supplies the 'text-area' style extension: it lists the parameters that are accepted and creates
 * a TextAreaRenderer configured from the style values. When no positive column count is given, it
 * lets the resulting editor stretch horizontally.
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
 An implementation of the ObdeLio form elements/attributes text area
 style extension ('text-area' name).
 */
public class TextArea extends ValueEditorFactory
{
	/**
	 * Parameter names accepted for text-area: its own columns, rows and wrap, and the color
	 * parameters of value editors.
	 */
	private static final String[] PARAMETER_NAMES = new String[] {
		"columns", "rows", "wrap",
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

		TextAreaRenderer renderer = (TextAreaRenderer) editor.getRenderer();
		// columns <= 0 means none was given (the renderer's default is -1), so the area may take
		// the available width.
		if (renderer.columns <= 0) {
			editor.setXStretchable(true);
		}

		return editor;
	}

	protected ValueEditorRenderer createRenderer(
		StyleValue[] value, Style resolvedStyle, StyledViewFactory factory,
		Element element, Name attributeName)
	{
		// A new renderer is built for each call and configured from this element's or attribute's
		// style values.
		TextAreaRenderer renderer = new TextAreaRenderer();
		renderer.setParameters(
			value, resolvedStyle, factory,
			element, attributeName);

		return renderer;
	}
}
