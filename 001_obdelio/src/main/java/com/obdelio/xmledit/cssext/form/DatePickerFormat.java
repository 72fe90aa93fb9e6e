/*
 * Names the ways a date picker value can be written out, each matched from the identifier shown
 * next to it.
 */
package com.obdelio.xmledit.cssext.form;

public enum DatePickerFormat {
    STANDARD_OMIT_TIME_ZONE, // "standard-omit-time-zone"
    STANDARD,                // "standard"
    PATTERN,                 // "pattern"
    SECONDS_SINCE_EPOCH,     // "seconds-since-epoch"
    MILLIS_SINCE_EPOCH;      // "millis-since-epoch"

    /**
     * Exact, case-sensitive match against the five identifiers; null or any other string returns
     * null, so "Standard" gives null.
     */
    public static DatePickerFormat fromString(String s) {
	DatePickerFormat format = null;

	if(s != null) {
	    if("standard".equals(s)) {
		format = STANDARD;
	    } else if("standard-omit-time-zone".equals(s)) {
		format = STANDARD_OMIT_TIME_ZONE;
	    } else if("pattern".equals(s)) {
		format = PATTERN;
	    } else if("seconds-since-epoch".equals(s)) {
		format = SECONDS_SINCE_EPOCH;
	    } else if("millis-since-epoch".equals(s)) {
		format = MILLIS_SINCE_EPOCH;
	    } else {
		// null
	    }
	} else {
	    // null
	}

	return format;
    }
}
