package com.obdelio.xml.wxs.datatype;

import java.util.Date;
import java.util.TimeZone;

/**
 * A value of xs:gYear (with or without timezone).
 */
@SuppressWarnings("serial")
public class GYearValue extends PartialDateTimeValue {
	private GYearValue(DateTimeValue dateTime) {
		super(dateTime);
	}

	/**
	 * Expects "[-]yyyy" with an optional timezone.
	 */
	public static GYearValue parseGYear(String value)
		throws InvalidDataException {
		return new GYearValue(
			DateTimeValue.parse(value, true, false, false, false, "gYear"));
	}

	/**
	 * See {@link DateTimeValue#fromDate(Date, boolean, TimeZone)}.
	 */
	public static GYearValue fromDate(Date date, boolean omitTimeZone, TimeZone tz) {
		return new GYearValue(
			pin(DateTimeValue.fromDate(date, omitTimeZone, tz),
			true, false, false));
	}

	void appendFields(StringBuilder sb) {
		dateTime.appendYear(sb);
	}
}
