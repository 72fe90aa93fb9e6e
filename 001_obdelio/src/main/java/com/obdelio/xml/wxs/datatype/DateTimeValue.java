package com.obdelio.xml.wxs.datatype;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * A value of xs:dateTime (with or without timezone). The other date and time values hold one,
 * with the fields that they lack pinned.
 */
@SuppressWarnings("serial")
public class DateTimeValue extends Value {
	int year;
	byte month;
	byte day;
	byte hour;
	byte minute;
	double second;
	/** -1, 0 (no timezone) or 1. */
	byte tzSign;
	byte tzHour;
	byte tzMinute;

	DateTimeValue() {
		// NOP
	}

	/**
	 * Expects "[-]yyyy-mm-ddThh:mm:ss" with an optional fraction and timezone.
	 */
	public static DateTimeValue parseDateTime(String value)
		throws InvalidDataException {
		return parse(value, true, true, true, true, "dateTime");
	}

	/**
	 * Parses the date fields that are asked for, then "Thh:mm:ss[.s+]" if hasTime, then an
	 * optional timezone. Without a year, the month is preceded by "--" and a day alone by "---".
	 * A missing year is 1972 (a leap year), a missing month and day are 1.
	 */
	static DateTimeValue parse(String value, boolean hasYear, boolean hasMonth,
					boolean hasDay, boolean hasTime, String typeName)
		throws InvalidDataException {
		DateTimeValue dt = new DateTimeValue();
		dt.year = 1972;
		int month = 1;
		int day = 1;
		int hour = 0;
		int minute = 0;
		int n = value.length();
		int[] tz = new int[3];

		try {
			int i = 0;
			if (hasYear) {
				boolean negative = value.startsWith("-");
				int start = i = negative ? 1 : 0;
				while (i < n && Character.isDigit(value.charAt(i)))
					++i;
				if (i - start < 4 || (i - start > 4 && value.charAt(start) == '0'))
					throw DateTimeUtil.syntaxError(value);
				dt.year = DateTimeUtil.parseInt(value, start, i);
				if (dt.year == 0)
					throw DateTimeUtil.syntaxError(value);
				if (negative)
					dt.year = -dt.year;
			} else {
				i = expect(value, i, hasMonth ? "--" : "---");
			}

			if (hasMonth) {
				if (hasYear)
					i = expect(value, i, "-");
				month = DateTimeUtil.parseInt(value, i, i + 2);
				i += 2;
			}
			if (hasDay) {
				if (hasMonth)
					i = expect(value, i, "-");
				day = DateTimeUtil.parseInt(value, i, i + 2);
				i += 2;
			} else if (hasMonth && !hasYear && value.startsWith("--", i)) {
				i += 2; // the "--MM--" form of the first edition of XML Schema
			}

			if (hasTime) {
				i = expect(value, i, "T");
				hour = DateTimeUtil.parseInt(value, i, i + 2);
				i = expect(value, i + 2, ":");
				minute = DateTimeUtil.parseInt(value, i, i + 2);
				i = expect(value, i + 2, ":");
			}

			int tzStart = DateTimeUtil.parseTimeZone(value, i, tz);
			if (hasTime)
				dt.second = DateTimeUtil.parseDouble(value, i, tzStart);
			else if (tzStart != i)
				throw DateTimeUtil.syntaxError(value);
		} catch (InvalidDataException e) {
			throw DataType.syntaxError(value, typeName);
		}

		if (month < 1 || month > 12 || day < 1
			|| day > DateTimeUtil.daysInMonth(dt.year, month)
			|| hour > 23 || minute > 59 || dt.second >= 60) {
			throw new InvalidDataException("cvc-datatype-valid.1.2.1",
				Msg.msg("outOfRange", value, typeName));
		}

		dt.month = (byte) month;
		dt.day = (byte) day;
		dt.hour = (byte) hour;
		dt.minute = (byte) minute;
		dt.tzSign = (byte) tz[0];
		dt.tzHour = (byte) tz[1];
		dt.tzMinute = (byte) tz[2];
		return dt;
	}

	private static int expect(String value, int i, String s) throws InvalidDataException {
		if (!value.startsWith(s, i))
			throw DateTimeUtil.syntaxError(value);
		return i + s.length();
	}

	public int getYear() {
		return year;
	}

	public int getMonth() {
		return month;
	}

	public int getDay() {
		return day;
	}

	public int getHour() {
		return hour;
	}

	public int getMinute() {
		return minute;
	}

	public double getSecond() {
		return second;
	}

	public int getTimeZoneSign() {
		return tzSign;
	}

	public int getTimeZoneHour() {
		return tzHour;
	}

	public int getTimeZoneMinute() {
		return tzMinute;
	}

	private int tzOffsetMinutes() {
		return tzSign * (60 * tzHour + tzMinute);
	}

	/**
	 * Seconds from 1970-01-01T00:00:00, in UTC when there is a timezone.
	 */
	private double seconds() {
		return 86400.0 * DateTimeUtil.toDays(year, month, day)
			+ 60 * (60 * hour + minute - tzOffsetMinutes()) + second;
	}

	/**
	 * The same instant in UTC ("Z"); this when there is no timezone or it is already UTC.
	 */
	public DateTimeValue withNormalizedTimeZone() {
		if (tzSign == 0 || (tzHour == 0 && tzMinute == 0))
			return this;

		long minutes = 1440 * DateTimeUtil.toDays(year, month, day)
			+ 60 * hour + minute - tzOffsetMinutes();
		int[] ymd = new int[3];
		DateTimeUtil.fromDays(Math.floorDiv(minutes, 1440), ymd);
		int minuteOfDay = Math.floorMod(minutes, 1440);

		DateTimeValue dt = new DateTimeValue();
		dt.year = ymd[0];
		dt.month = (byte) ymd[1];
		dt.day = (byte) ymd[2];
		dt.hour = (byte) (minuteOfDay / 60);
		dt.minute = (byte) (minuteOfDay % 60);
		dt.second = second;
		dt.tzSign = 1;
		return dt;
	}

	/////////////////////////////////////////////////////////////////////////
	// java.util.Date
	/////////////////////////////////////////////////////////////////////////

	private static GregorianCalendar newCalendar(TimeZone zone) {
		GregorianCalendar calendar = new GregorianCalendar(zone);
		calendar.setGregorianChange(new Date(Long.MIN_VALUE)); // proleptic
		calendar.clear();
		return calendar;
	}

	public Date toDate() {
		return toDate(null);
	}

	/**
	 * The instant of this value. Without a timezone, the fields are taken in tz, or in the
	 * default time zone when tz is null.
	 */
	public Date toDate(TimeZone tz) {
		TimeZone zone = (tzSign != 0) ?
			new SimpleTimeZone(tzOffsetMinutes() * 60000, "") :
			((tz != null) ? tz : TimeZone.getDefault());
		GregorianCalendar calendar = newCalendar(zone);

		int whole = (int) second;
		calendar.set(Calendar.ERA, (year < 0) ? GregorianCalendar.BC : GregorianCalendar.AD);
		calendar.set(Math.abs(year), month - 1, day, hour, minute, whole);
		calendar.set(Calendar.MILLISECOND, (int) Math.round((second - whole) * 1000));
		return calendar.getTime();
	}

	/**
	 * The fields of date in tz, or in the default time zone when tz is null.
	 *
	 * @param omitTimeZone when true, the value has no timezone; otherwise it has the offset of
	 * the time zone at that instant
	 */
	public static DateTimeValue fromDate(Date date, boolean omitTimeZone, TimeZone tz) {
		GregorianCalendar calendar = newCalendar((tz != null) ? tz : TimeZone.getDefault());
		calendar.setTime(date);

		DateTimeValue dt = new DateTimeValue();
		int y = calendar.get(Calendar.YEAR);
		dt.year = (calendar.get(Calendar.ERA) == GregorianCalendar.BC) ? -y : y;
		dt.month = (byte) (calendar.get(Calendar.MONTH) + 1);
		dt.day = (byte) calendar.get(Calendar.DAY_OF_MONTH);
		dt.hour = (byte) calendar.get(Calendar.HOUR_OF_DAY);
		dt.minute = (byte) calendar.get(Calendar.MINUTE);
		dt.second = calendar.get(Calendar.SECOND)
			+ calendar.get(Calendar.MILLISECOND) / 1000.0;

		if (!omitTimeZone) {
			int offset = (calendar.get(Calendar.ZONE_OFFSET)
				+ calendar.get(Calendar.DST_OFFSET)) / 60000;
			dt.tzSign = (byte) ((offset < 0) ? -1 : 1);
			offset = Math.abs(offset);
			dt.tzHour = (byte) (offset / 60);
			dt.tzMinute = (byte) (offset % 60);
		}
		return dt;
	}

	/////////////////////////////////////////////////////////////////////////
	// Formatting
	/////////////////////////////////////////////////////////////////////////

	/**
	 * The value in UTC when it has a timezone.
	 */
	public String toString() {
		return withNormalizedTimeZone().format();
	}

	/**
	 * The fields as they are stored.
	 */
	public String format() {
		StringBuilder sb = new StringBuilder();
		appendDate(sb);
		sb.append('T');
		appendTime(sb);
		DateTimeUtil.appendTimeZone(tzSign, tzHour, tzMinute, sb);
		return sb.toString();
	}

	void appendYear(StringBuilder sb) {
		if (year < 0)
			sb.append('-');
		DateTimeUtil.appendPadded(Math.abs(year), 4, sb);
	}

	void appendDate(StringBuilder sb) {
		appendYear(sb);
		sb.append('-');
		DateTimeUtil.appendPadded(month, 2, sb);
		sb.append('-');
		DateTimeUtil.appendPadded(day, 2, sb);
	}

	void appendTime(StringBuilder sb) {
		DateTimeUtil.appendPadded(hour, 2, sb);
		sb.append(':');
		DateTimeUtil.appendPadded(minute, 2, sb);
		sb.append(':');
		DateTimeUtil.appendPadded(second, 2, sb);
	}

	/////////////////////////////////////////////////////////////////////////
	// Comparison
	/////////////////////////////////////////////////////////////////////////

	public int hashCode() {
		return Double.hashCode(seconds()) ^ ((tzSign == 0) ? 0 : 1);
	}

	public boolean equals(Object o) {
		return (o instanceof DateTimeValue && compareTo((DateTimeValue) o) == 0);
	}

	/**
	 * Orders the instants. A value with a timezone and one without are ordered only when they
	 * are more than 14 hours apart; otherwise they are incomparable (-2).
	 */
	public int compareTo(Value value) {
		if (!(value instanceof DateTimeValue))
			return -2;
		DateTimeValue other = (DateTimeValue) value;

		double a = seconds();
		double b = other.seconds();
		if ((tzSign == 0) != (other.tzSign == 0)) {
			double slack = 14 * 3600.0;
			if (tzSign == 0) {
				a += (a + slack < b) ? slack : ((a - slack > b) ? -slack : Double.NaN);
			} else {
				b += (b + slack < a) ? slack : ((b - slack > a) ? -slack : Double.NaN);
			}
			if (Double.isNaN(a) || Double.isNaN(b))
				return -2;
		}
		return (a < b) ? -1 : ((a > b) ? 1 : 0);
	}
}
