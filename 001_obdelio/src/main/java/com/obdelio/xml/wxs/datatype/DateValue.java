package com.obdelio.xml.wxs.datatype;

import java.util.Date;
import java.util.TimeZone;

/**
 * A value of xs:date (with or without timezone).
 */
@SuppressWarnings("serial")
public class DateValue extends PartialDateTimeValue {
	private DateValue(DateTimeValue dateTime) {
		super(dateTime);
	}

	/**
	 * Expects "[-]yyyy-mm-dd" with an optional timezone.
	 */
	public static DateValue parseDate(String value)
		throws InvalidDataException {
		return new DateValue(
			DateTimeValue.parse(value, true, true, true, false, "date"));
	}

	/**
	 * See {@link DateTimeValue#fromDate(Date, boolean, TimeZone)}.
	 */
	public static DateValue fromDate(Date date, boolean omitTimeZone, TimeZone tz) {
		return new DateValue(
			pin(DateTimeValue.fromDate(date, omitTimeZone, tz),
			true, true, true));
	}

	void appendFields(StringBuilder sb) {
		dateTime.appendDate(sb);
	}
}
