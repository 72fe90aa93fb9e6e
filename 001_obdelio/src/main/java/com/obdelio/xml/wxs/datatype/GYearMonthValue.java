package com.obdelio.xml.wxs.datatype;

import java.util.Date;
import java.util.TimeZone;

/**
 * A value of xs:gYearMonth (with or without timezone).
 */
@SuppressWarnings("serial")
public class GYearMonthValue extends PartialDateTimeValue {
	private GYearMonthValue(DateTimeValue dateTime) {
		super(dateTime);
	}

	/**
	 * Expects "[-]yyyy-mm" with an optional timezone.
	 */
	public static GYearMonthValue parseGYearMonth(String value)
		throws InvalidDataException {
		return new GYearMonthValue(
			DateTimeValue.parse(value, true, true, false, false, "gYearMonth"));
	}

	/**
	 * See {@link DateTimeValue#fromDate(Date, boolean, TimeZone)}.
	 */
	public static GYearMonthValue fromDate(Date date, boolean omitTimeZone, TimeZone tz) {
		return new GYearMonthValue(
			pin(DateTimeValue.fromDate(date, omitTimeZone, tz),
			true, true, false));
	}

	void appendFields(StringBuilder sb) {
		dateTime.appendYear(sb);
		sb.append('-');
		DateTimeUtil.appendPadded(dateTime.month, 2, sb);
	}
}
