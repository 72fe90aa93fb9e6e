package com.obdelio.xml.wxs.datatype;

import java.util.Date;
import java.util.TimeZone;

/**
 * A value of xs:gMonthDay (with or without timezone).
 */
@SuppressWarnings("serial")
public class GMonthDayValue extends PartialDateTimeValue {
	private GMonthDayValue(DateTimeValue dateTime) {
		super(dateTime);
	}

	/**
	 * Expects "--mm-dd" with an optional timezone.
	 */
	public static GMonthDayValue parseGMonthDay(String value)
		throws InvalidDataException {
		return new GMonthDayValue(
			DateTimeValue.parse(value, false, true, true, false, "gMonthDay"));
	}

	/**
	 * See {@link DateTimeValue#fromDate(Date, boolean, TimeZone)}.
	 */
	public static GMonthDayValue fromDate(Date date, boolean omitTimeZone, TimeZone tz) {
		return new GMonthDayValue(
			pin(DateTimeValue.fromDate(date, omitTimeZone, tz),
			false, true, true));
	}

	void appendFields(StringBuilder sb) {
		sb.append("--");
		DateTimeUtil.appendPadded(dateTime.month, 2, sb);
		sb.append('-');
		DateTimeUtil.appendPadded(dateTime.day, 2, sb);
	}
}
