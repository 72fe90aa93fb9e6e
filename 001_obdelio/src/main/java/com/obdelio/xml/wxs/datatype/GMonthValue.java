package com.obdelio.xml.wxs.datatype;

import java.util.Date;
import java.util.TimeZone;

/**
 * A value of xs:gMonth (with or without timezone).
 */
@SuppressWarnings("serial")
public class GMonthValue extends PartialDateTimeValue {
	private GMonthValue(DateTimeValue dateTime) {
		super(dateTime);
	}

	/**
	 * Expects "--mm" with an optional timezone.
	 */
	public static GMonthValue parseGMonth(String value)
		throws InvalidDataException {
		return new GMonthValue(
			DateTimeValue.parse(value, false, true, false, false, "gMonth"));
	}

	/**
	 * See {@link DateTimeValue#fromDate(Date, boolean, TimeZone)}.
	 */
	public static GMonthValue fromDate(Date date, boolean omitTimeZone, TimeZone tz) {
		return new GMonthValue(
			pin(DateTimeValue.fromDate(date, omitTimeZone, tz),
			false, true, false));
	}

	void appendFields(StringBuilder sb) {
		sb.append("--");
		DateTimeUtil.appendPadded(dateTime.month, 2, sb);
	}
}
