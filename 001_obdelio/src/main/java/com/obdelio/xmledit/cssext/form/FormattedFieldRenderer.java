/*
 * Base for text field renderers that show a stored value in formatted form and convert typed text
 * back. setParameters reads the pattern, locale parts and data type, and subclasses supply format,
 * parse and a default data type. setValue runs format when loading the field, getValue runs parse
 * when reading it, and getLocale builds the Locale from the locale parameters.
 */
package com.obdelio.xmledit.cssext.form;

import com.obdelio.util.ObjectUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Component;
import java.util.Locale;

import javax.swing.JTextField;

/**
 * Superclass of all formatted field renderers.
 *
 */
public abstract class FormattedFieldRenderer extends TextFieldRenderer
{
	public String pattern;
	public String language;
	public String country;
	public String variant;
	public String dataType;

	/**
	 * Marker for "columns not set"; getColumns turns it, like zero or less, into 20.
	 */
	public static final int AUTO = Integer.MAX_VALUE; // symbolic

	protected FormattedFieldRenderer(String name)
	{
		super(name);

		// By default columns=AUTO.
		columns = AUTO;
	}

	public void setParameters(
		StyleValue[] parameters, Style style,
		StyledViewFactory svf, Element context, Name attrName)
	{
		super.setParameters(parameters, style, svf, context, 
			attrName);

		// Name/value pairs; a trailing odd entry is ignored. An early return on a non-identifier
		// name also skips the data-type default below, leaving dataType as it was.
		int len = (parameters.length/2)*2;

		for (int i = 0; i < len; i += 2) {
			StyleValue p = parameters[i];
			if (p.type != StyleValue.Type.IDENTIFIER)
				return; // Invalid parameters.

			String name = p.string;
			StyleValue value = parameters[i+1];

			if ("pattern".equals(name))
				pattern = value.stringValue(context);
			else if ("language".equals(name))
				language = value.stringValue(context);
			else if ("country".equals(name))
				country = value.stringValue(context);
			else if ("variant".equals(name))
				variant = value.stringValue(context);
			else if ("data-type".equals(name))
				dataType = value.stringValue(context);
		}

		if (dataType == null)
			dataType = getDefaultDataType();
	}
	
	protected abstract String getDefaultDataType();

	public int hashCode()
	{
		int h = super.hashCode();

		if (pattern != null)
			h ^= pattern.hashCode();
		if (language != null)
			h ^= language.hashCode();
		if (country != null)
			h ^= country.hashCode();
		if (variant != null)
			h ^= variant.hashCode();
		if (dataType != null)
			h ^= dataType.hashCode();

		return h;
	}

	public boolean equals(Object obj)
	{
		if (obj != null && obj instanceof FormattedFieldRenderer)
			return sameFormattedFieldRenderer((FormattedFieldRenderer)obj);
		else
			return false;
	}

	protected boolean sameFormattedFieldRenderer(FormattedFieldRenderer other)
	{
		if (!sameTextFieldRenderer(other))
			return false;
 
		return 
			ObjectUtil.equals(pattern, other.pattern) &&
			ObjectUtil.equals(language, other.language) &&
			ObjectUtil.equals(country, other.country) &&
			ObjectUtil.equals(variant, other.variant) &&
			ObjectUtil.equals(dataType, other.dataType);
	}

	// --------------------------------------------------------------

	protected boolean setValue(
		ValueEditorVP vp, Component component, String value)
	{
		JTextField textField = (JTextField)component;

		// The settingValue property is TRUE only while setText runs, the same flag GaugeRenderer's
		// listener checks to tell programmatic updates from user edits.
		textField.putClientProperty("settingValue", Boolean.TRUE);

		String s;

		if (value == null) {
			s = "";
		} else {
			s = format(value);
			// A value that format rejects shows as an empty field rather than failing.
			if (s == null)
				s = ""; // Conversion error.
		}

		textField.setText(s);

		textField.putClientProperty("settingValue", Boolean.FALSE);

		return true;
	}

	// Returns null if value is wrong.
	protected abstract String format(String value);

	// --------------------------------------------------------------

	protected String getValue(ValueEditorVP vp, Component component)
	{
		JTextField textField = (JTextField)component;

		String value = textField.getText().trim();
		// Blank text is returned as "" without parsing; other text goes through parse, which
		// yields null when it can't be read.
		if (value.length() > 0)
			value = parse(value); // null if value is wrong.
		
		return value;
	}

	// Returns value parsed according to the renderer parameters,
	// or null if value is wrong.
	protected abstract String parse(String value);

	// --------------------------------------------------------------

	protected int getColumns()
	{
		return ((columns > 0 && columns != Integer.MAX_VALUE) ?
			columns : 20);
	}

	protected Locale getLocale()
	{
		return FormUtil.getLocale(language, country, variant);
	}
}
