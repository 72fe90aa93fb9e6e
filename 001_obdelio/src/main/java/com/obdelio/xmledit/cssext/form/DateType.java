/*
 * Lists the date and time kinds that a form field value can have, and maps type names onto them.
 */
package com.obdelio.xmledit.cssext.form;

public enum DateType {
    DATE_TIME,
    TIME,
    DATE,
    G_DAY,
    G_MONTH_DAY,
    G_MONTH,
    G_YEAR_MONTH,
    G_YEAR,
    /**
     * fromString never returns this value; it returns null for unrecognised names.
     */
    UNSPECIFIED;

    public static DateType fromString(String type) {
        DateType rv = null;

        if (type != null) {
            // Lower-casing with Locale.ROOT makes matching case-insensitive in the same way under
            // every default locale, so "DateTime" maps to DATE_TIME.
            type = type.toLowerCase(java.util.Locale.ROOT);

            if ("date".equals(type)) {
                rv = DATE;
            } else if ("datetime".equals(type)) {
                rv = DATE_TIME;
            } else if ("time".equals(type)) {
                rv = TIME;
            } else if ("gday".equals(type)) {
                rv = G_DAY;
            } else if ("gmonthday".equals(type)) {
                rv = G_MONTH_DAY;
            } else if ("gmonth".equals(type)) {
                rv = G_MONTH;
            } else if ("gyearmonth".equals(type)) {
                rv = G_YEAR_MONTH;
            } else if ("gyear".equals(type)) {
                rv = G_YEAR;
            }
        }

        return rv;
    }
}
