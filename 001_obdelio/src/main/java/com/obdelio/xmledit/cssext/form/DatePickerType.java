/*
 * Names the three picker kinds a form control can offer, and maps the style's picker names onto
 * them.
 */
package com.obdelio.xmledit.cssext.form;

public enum DatePickerType {
    DATE_TIME,
    DATE,
    TIME;

    /**
     * Matching is exact and case-sensitive; null or unknown names give null.
     */
    public static DatePickerType fromPickerName(String name) {
        DatePickerType rv = null;

        if (name != null) {
            if ("date-time-picker".equals(name)) {
                rv = DATE_TIME;
            } else if ("date-picker".equals(name)) {
                rv = DATE;
            } else if ("time-picker".equals(name)) {
                rv = TIME;
            }
        }

        return rv;
    }
}
