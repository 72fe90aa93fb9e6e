/*
 * Holds an xs:time value inside a DateTimeValue pinned to the date 1980-01-01, so equality,
 * hashing and ordering all defer to that DateTimeValue. parseTime splits the text into hour,
 * minute, seconds and time zone. The public constructor range-checks each field, and parseTime
 * reports any rejection as a syntax InvalidDataException. fromDate pins the same date, and format
 * writes hh:mm:ss plus the time zone.
 */
package com.obdelio.xml.wxs.datatype;

import java.util.Date;
import java.util.TimeZone;

public class TimeValue extends Value {
	//
	// "time (with or without timezone)"
	//

	private DateTimeValue dateTime;

	public static TimeValue parseTime(String value)
		throws InvalidDataException {

		// Receives the time zone sign, hour and minute from parseTimeZone, in the order the
		// constructor takes them.
		int[] ia = new int[3];

		int i = 0;
		int n = value.length();

		// hh

		if ((i+2) >= n || value.charAt(i+2) != ':') {
			throw new InvalidDataException("cvc-datatype-valid.1.2.1",
				Msg.msg("timeSyntax", value));
		}

		int hour = DateTimeUtil.parseInt(value, i, i+2);
		i += 3;

		// mm

		if ((i+2) >= n || value.charAt(i+2) != ':') {
			throw new InvalidDataException("cvc-datatype-valid.1.2.1",
				Msg.msg("timeSyntax", value));
		}

		int minute = DateTimeUtil.parseInt(value, i, i+2);
		i += 3;

		// ss.sss...

		int tzStart = DateTimeUtil.parseTimeZone(value, i, ia);
		// The seconds run from i to where the time zone starts and need at least two characters;
		// in 13:20:00Z, i is 6 and 00 ends at 8.
		if (tzStart < i+2) {
			throw new InvalidDataException("cvc-datatype-valid.1.2.1",
				Msg.msg("timeSyntax", value));
		}
		double second = DateTimeUtil.parseDouble(value, i, tzStart);

		try {
			return new TimeValue(hour, minute, second, ia[0], ia[1], ia[2]);
		} catch (IllegalArgumentException e) {
			throw new InvalidDataException("cvc-datatype-valid.1.2.1",
				Msg.msg("timeSyntax", value));
		}
	}

	/**
	 * @param tzSign timezone sign. -1, 0 or 1.
	 * @param tzHour timezone hour. [0-23].
	 * @param tzMinute timezone minute. [0-59].
	 */
	public TimeValue(int hour, int minute, double second,
			int tzSign, int tzHour, int tzMinute) {

		this.dateTime = new DateTimeValue();
		dateTime.year  = 1980;
		dateTime.month = 1;
		dateTime.day   = 1;

		if (hour < 0 || hour > 23)
			throw new IllegalArgumentException("invalid hour");
		if (minute < 0 || minute > 59)
			throw new IllegalArgumentException("invalid minute");
		// Both bounds are inclusive, so a seconds value of 60 is accepted.
		if (second < 0 || second > 60)
			throw new IllegalArgumentException("invalid second");

		switch (tzSign) {
		case -1:
		case  0:
		case  1:
			break;
		default:
			throw new IllegalArgumentException("invalid tzSign");
		}
		if (tzHour < 0 || tzHour > 23)
			throw new IllegalArgumentException("invalid tzHour");
		if (tzMinute < 0 || tzMinute > 59)
			throw new IllegalArgumentException("invalid tzMinute");

		if (tzSign == -1 && tzHour == 0 && tzMinute == 0)
			tzSign = 1; // normalize "-00:00" to "+00:00"

		// The byte casts keep every value, since each field was checked above to lie within -1 to
		// 59.
		dateTime.hour     = (byte) hour;
		dateTime.minute   = (byte) minute;
		dateTime.second   = second;
		dateTime.tzSign   = (byte) tzSign;
		dateTime.tzHour   = (byte) tzHour;
		dateTime.tzMinute = (byte) tzMinute;
	}

	/**
	 * Wraps a ready DateTimeValue without range checks; only fromDate calls it.
	 */
	private TimeValue(DateTimeValue dateTime) {
		this.dateTime = dateTime;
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

	public static TimeValue fromDate(Date date) {
		return fromDate(date, false, null);
	}

	public static TimeValue fromDate(Date date, boolean omitTimeZone, TimeZone tz) {
		DateTimeValue dt = DateTimeValue.fromDate(date, omitTimeZone, tz);

		// Replaces the calendar date carried by the Date with the date every parsed value uses.
		dt.year  = 1980;
		dt.month = 1;
		dt.day   = 1;

		return new TimeValue(dt);
	}

	public String toString() {
		// Unlike format(), writes the time zone as withNormalizedTimeZone returns it rather than
		// as stored.
		return format(dateTime.withNormalizedTimeZone());
	}

	public String format() {
		return format(dateTime);
	}

	private static String format(DateTimeValue dt) {
		StringBuilder sb = new StringBuilder();

		DateTimeUtil.appendPadded(dt.hour, 2, sb);
		sb.append(':');
		DateTimeUtil.appendPadded(dt.minute, 2, sb);
		sb.append(':');
		DateTimeUtil.appendPadded(dt.second, 2, sb);
		DateTimeUtil.appendTimeZone(dt.tzSign, dt.tzHour, dt.tzMinute,
			sb);

		return sb.toString();
	}

	public int hashCode() {
		return dateTime.hashCode();
	}

	public boolean equals(Object o) {
		if (o != null && o instanceof TimeValue) {
			TimeValue other = (TimeValue) o;
			return (dateTime.equals(other.dateTime));
		} else {
			return false;
		}
	}

	public int compareTo(Value value) {
		if (value != null && value instanceof TimeValue) {
			TimeValue other = (TimeValue) value;
			return dateTime.compareTo(other.dateTime);
		} else {
			// A null or non-time argument gives -2, the incomparable code that isLT and the other
			// Value tests read as neither less, equal nor greater.
			return -2; // incomparable
		}
	}
}
