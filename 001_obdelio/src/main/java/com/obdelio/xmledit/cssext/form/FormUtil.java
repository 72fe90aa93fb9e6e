/*
 * Static helpers shared by the form renderers: vertical baseline placement for value editors, and
 * building ListItem arrays from "labels"/"values" parameters or, failing those, from the
 * enumerated values of the attribute's data type. parametersToItems parses the parameter pairs,
 * falls back to getDataTypeValues, then pairs labels with values in createListItems. getLocale
 * turns optional language, country and variant strings into a Locale.
 */
package com.obdelio.xmledit.cssext.form;

import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.Data;
import com.obdelio.xml.validate.DataType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xml.validate.ListDataType;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.FontMetrics;
import java.util.Locale;

public final class FormUtil
{
	private FormUtil()
	{
	}

	/**
	 * Centers one text line in the view height; e.g. height 20, ascent 12, descent 4 gives line
	 * height 16 and baseline (20-16)/2+12 = 14. Returns -1 when the line doesn't fit.
	 */
	public static int getBaseLine(ValueEditorVP vp)
	{
		FontMetrics fm = vp.getFontMetrics(vp.getStyle().fontSpec.font);
		int ascent = fm.getAscent();
		int lineHeight = ascent + fm.getDescent();
		
		if (vp.height < lineHeight)
			return -1; // Not enough space.
		else
			return (vp.height - lineHeight)/2 + ascent;
	}

	/**
	 * Splits the height into equal rows and centers a line in the first row, or in the last when
	 * last is true; e.g. height 60, 3 rows, ascent 12, descent 4: row height 20, first baseline
	 * 14, last 14+2*20 = 54. Returns -1 for no rows or rows too short.
	 */
	public static int getBaseLine(ValueEditorVP vp, int rows, boolean last)
	{
		if (rows <= 0)
			return -1;

		FontMetrics fm = vp.getFontMetrics(vp.getStyle().fontSpec.font);
		int ascent = fm.getAscent();
		int lineHeight = ascent + fm.getDescent();
		
		int rowHeight = vp.height/rows;
		if (rowHeight < lineHeight)
			return -1; // Not enough space.

		int top = (rowHeight - lineHeight)/2 + ascent;
		if (last)
			top += (rows - 1)*rowHeight;

		return top;
	}

	// --------------------------------------------------------------

	public static ListItem[] parametersToItems(
		StyleValue[] parameters, Style style, 
		StyledViewFactory svf, Element context, Name placeholderName)
	{
		String[] labelList = null;
		String[] valueList = null;

		int len = (parameters.length/2)*2;

		for (int i = 0; i < len; i += 2) {
			StyleValue p = parameters[i];
			// Null names are skipped, whereas a non-identifier name makes the whole result null.
			if (p == null)
				continue; // An empty parameter.

			if (p.type != StyleValue.Type.IDENTIFIER)
				return null; // Invalid parameters.

			String name = p.string;
			StyleValue value = parameters[i+1];

			if ("labels".equals(name))
				labelList = parseList(value, context);
			else if ("values".equals(name))
				valueList = parseList(value, context);
		}

		// Without an explicit "values" list the values come from the attribute's data type; labels
		// still apply if their count matches.
		if (valueList == null)
			valueList = getDataTypeValues(context, placeholderName);

		return createListItems(labelList, valueList);
	}

	private static final String[] parseList(
		StyleValue value, Element context)
	{
		String s = value.stringValue(context);
		if (s != null)
			return StringUtil.split(s, '\n');
		else
			return null;
	}

	// --------------------------------------------------------------

	public static final String[] getDataTypeValues(
		Element context, Name placeholderName)
	{
		String[] valueList = null;

		DataType dt = DocumentTypeUtil.getDataType(context, 
			placeholderName);

		if (dt != null) {
			// For a list type, the choices are the enumerated values of its item type.
			if (dt instanceof ListDataType)
				dt = ((ListDataType)dt).getItemDataType();

			Data[] values = dt.getEnumeratedValues();

			if (values != null) {
				int n = values.length;
				valueList = new String[n];

				for (int i = 0; i < n; ++i)
					valueList[i] = values[i].formatData(context);
			}
		}

		return valueList;
	}

	// --------------------------------------------------------------

	public static final ListItem[] createListItems(String labels, String values)
	{
		String[] labelList = null;
		if (labels != null)
			labelList = StringUtil.split(labels, '\n');

		String[] valueList = StringUtil.split(values, '\n');

		return createListItems(labelList, valueList);	
	}
	
	public static ListItem[] createListItems(String[] labelList, String[] valueList)
	{
		if (valueList == null || valueList.length == 0)
			return null;

		int n = valueList.length;
		ListItem[] items = new ListItem[n];
		
		// Labels only apply one-to-one: with 2 labels for 3 values, all labels are dropped and
		// each item shows its value.
		if (labelList != null && labelList.length != n)
			labelList = null;

		if (labelList != null) {
			for (int i = 0; i < n; ++i)
				items[i] = new ListItem(labelList[i], valueList[i]);
		} else {
			for (int i = 0; i < n; ++i)
				items[i] = new ListItem(valueList[i]);
		}

		return items;
	}

	// --------------------------------------------------------------

	public static Locale getLocale(String language, String country, String variant)
	{
		Locale locale = null;

		if (language != null) {
			if (country != null) {
				if (variant != null)
					locale = new Locale(language, country, variant);
				else
					locale = new Locale(language, country);
			} else
				locale = new Locale(language);
		}

		// Country and variant only count when everything before them is given; no language means
		// the JVM default locale.
		if (locale == null)
			locale = Locale.getDefault();

		return locale;
	}
}
