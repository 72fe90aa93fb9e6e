/*
 * Renders the number-field control by handing display formatting, parsing and width to a
 * NumberFieldFormatter. The formatter is built on first use from the inherited pattern, dataType
 * and columns settings and the renderer's locale, then reused by getColumns, format and parse. The
 * default data type is double.
 */
package com.obdelio.xmledit.cssext.form;

import java.util.Locale;

public final class NumberFieldRenderer extends FormattedFieldRenderer
{
    // Generic stuff /////////////////////////////////////////////////////////

    public NumberFieldRenderer()
    {
	super("number-field");
    }

    // XMLEditParameters parameters //////////////////////////////////////////

    protected String getDefaultDataType()
    {
	return "double";
    }

    // Interactive ///////////////////////////////////////////////////////////

    protected int getColumns()
    {
	if (formatter == null)
	    initialize();
	return formatter.columnCount;
    }

    protected String format(String value)
    {
	if (formatter == null)
	    initialize();
	return formatter.formatValue(value);
    }

    protected String parse(String value)
    {
	if (formatter == null)
	    initialize();
	return formatter.unformatValue(value);
    }

    /**
     * Called lazily from each accessor, so the settings are read only when first needed.
     */
    private void initialize()
    {
	Locale locale = getLocale();
	formatter = new NumberFieldFormatter(pattern, locale, dataType, columns);
    }

    private NumberFieldFormatter formatter;
}
