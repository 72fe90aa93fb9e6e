package com.obdelio.xml.wxs.datatype;

import java.util.Date;
import java.util.TimeZone;

/**
 * A value of xs:gDay (with or without timezone).
 */
@SuppressWarnings("serial")
public class GDayValue extends PartialDateTimeValue {
	private GDayValue(DateTimeValue dateTime) {
		super(dateTime);
	}

	/**
	 * Expects "---dd" with an optional timezone.
	 */
	public static GDayValue parseGDay(String value)
		throws InvalidDataException {
		return new GDayValue(
			DateTimeValue.parse(value, false, false, true, false, "gDay"));
	}

	/**
	 * See {@link DateTimeValue#fromDate(Date, boolean, TimeZone)}.
	 */
	public static GDayValue fromDate(Date date, boolean omitTimeZone, TimeZone tz) {
		return new GDayValue(
			pin(DateTimeValue.fromDate(date, omitTimeZone, tz),
			false, false, true));
	}

	void appendFields(StringBuilder sb) {
		sb.append("---");
		DateTimeUtil.appendPadded(dateTime.day, 2, sb);
	}
}
