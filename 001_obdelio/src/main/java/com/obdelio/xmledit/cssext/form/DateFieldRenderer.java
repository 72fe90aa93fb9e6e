/*
 * Formatted-field renderer for dates: it defaults the data type to "date" and takes column width,
 * formatting and parsing from a DateFieldFormatter using the renderer's locale and the default
 * time zone.
 */
package com.obdelio.xmledit.cssext.form;

public final class DateFieldRenderer extends FormattedFieldRenderer {
    private DateFieldFormatter formatter;

    public DateFieldRenderer() {
        super("date-field");
    }

    protected String getDefaultDataType() {
        return "date";
    }

    /**
     * Built on the first call that needs it, so later changes to pattern, dataType or columns are
     * not picked up.
     */
    private void initialize() {
	formatter = new DateFieldFormatter(
	    pattern, getLocale(), null, dataType, columns);
    }

    protected int getColumns() {
	if(formatter == null) {
	    initialize();
	}

	return formatter.columnCount;
    }

    protected String format(String xmlValue) {
	if(formatter == null) {
	    initialize();
	}

	return formatter.formatValue(xmlValue);
    }

    protected String parse(String displayValue) {
	if(formatter == null) {
	    initialize();
	}

	return formatter.unformatValue(displayValue);
    }
}
