package com.obdelio.xml.wxs.datatype;

import java.util.Date;
import java.util.TimeZone;

/**
 * Base of the values of date, gYearMonth, gYear, gMonthDay, gDay and gMonth: a DateTimeValue
 * whose other fields are pinned, so that equality and ordering depend on the fields of the type
 * and on the timezone only.
 */
@SuppressWarnings("serial")
abstract class PartialDateTimeValue extends Value {
	protected final DateTimeValue dateTime;

	protected PartialDateTimeValue(DateTimeValue dateTime) {
		this.dateTime = dateTime;
	}

	/**
	 * Keeps the fields of the type (and the timezone) of dt, pinning the others.
	 */
	static DateTimeValue pin(DateTimeValue dt, boolean keepYear, boolean keepMonth,
				boolean keepDay) {
		if (!keepYear)
			dt.year = 1972;
		if (!keepMonth)
			dt.month = 1;
		if (!keepDay)
			dt.day = 1;
		dt.hour = dt.minute = 0;
		dt.second = 0;
		return dt;
	}

	public DateTimeValue getDateTime() {
		return dateTime;
	}

	public Date toDate() {
		return toDate(null);
	}

	public Date toDate(TimeZone tz) {
		return dateTime.toDate(tz);
	}

	/**
	 * The fields as they are stored.
	 */
	public String format() {
		StringBuilder sb = new StringBuilder();
		appendFields(sb);
		DateTimeUtil.appendTimeZone(dateTime.tzSign, dateTime.tzHour, dateTime.tzMinute, sb);
		return sb.toString();
	}

	abstract void appendFields(StringBuilder sb);

	public String toString() {
		return format();
	}

	public int hashCode() {
		return dateTime.hashCode();
	}

	public boolean equals(Object o) {
		return (o != null && o.getClass() == getClass()
			&& dateTime.equals(((PartialDateTimeValue) o).dateTime));
	}

	public int compareTo(Value value) {
		if (value == null || value.getClass() != getClass())
			return -2; // incomparable
		return dateTime.compareTo(((PartialDateTimeValue) value).dateTime);
	}
}
