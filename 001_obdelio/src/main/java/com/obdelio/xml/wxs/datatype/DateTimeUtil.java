package com.obdelio.xml.wxs.datatype;

import java.math.BigDecimal;

/**
 * Helpers that parse and format the fields of the date and time types, and day arithmetic in the
 * proleptic Gregorian calendar.
 */
public final class DateTimeUtil {
	private DateTimeUtil() {}

	static InvalidDataException syntaxError(String value) {
		return new InvalidDataException("cvc-datatype-valid.1.2.1",
			Msg.msg("dateTimeSyntax", value));
	}

	/**
	 * Parses the decimal digits of value from start to end (excluded).
	 */
	public static int parseInt(String value, int start, int end)
		throws InvalidDataException {
		if (start >= end || end > value.length() || end - start > 9)
			throw syntaxError(value);
		int result = 0;
		for (int i = start; i < end; ++i) {
			char c = value.charAt(i);
			if (c < '0' || c > '9')
				throw syntaxError(value);
			result = 10 * result + (c - '0');
		}
		return result;
	}

	/**
	 * Parses seconds, "ss" or "ss.s+", from start to end (excluded).
	 */
	public static double parseDouble(String value, int start, int end)
		throws InvalidDataException {
		parseInt(value, start, start + 2);
		if (end != start + 2) {
			if (end < start + 4 || value.charAt(start + 2) != '.')
				throw syntaxError(value);
			for (int i = start + 3; i < end; ++i) {
				char c = value.charAt(i);
				if (c < '0' || c > '9')
					throw syntaxError(value);
			}
		}
		return Double.parseDouble(value.substring(start, end));
	}

	/**
	 * Finds the optional timezone ("Z", "+hh:mm" or "-hh:mm") that ends value, after start.
	 * Stores its sign (0 when absent, "Z" giving 1), hour and minute in tz.
	 *
	 * @return the index where the timezone starts, value.length() when there is none
	 */
	public static int parseTimeZone(String value, int start, int[] tz)
		throws InvalidDataException {
		int n = value.length();
		tz[0] = tz[1] = tz[2] = 0;

		if (n > start && value.charAt(n - 1) == 'Z') {
			tz[0] = 1;
			return n - 1;
		}

		if (n - 6 >= start && value.charAt(n - 3) == ':') {
			char sign = value.charAt(n - 6);
			if (sign == '+' || sign == '-') {
				int hour = parseInt(value, n - 5, n - 3);
				int minute = parseInt(value, n - 2, n);
				if (minute > 59 || hour > 14 || (hour == 14 && minute != 0))
					throw syntaxError(value);
				tz[0] = (sign == '-' && (hour != 0 || minute != 0)) ? -1 : 1;
				tz[1] = hour;
				tz[2] = minute;
				return n - 6;
			}
		}

		return n;
	}

	/**
	 * Appends value padded with leading zeros to width digits.
	 */
	public static void appendPadded(int value, int width, StringBuilder sb) {
		String s = Integer.toString(value);
		for (int i = s.length(); i < width; ++i)
			sb.append('0');
		sb.append(s);
	}

	/**
	 * Appends the integer part of value padded to width digits, then its fraction if any, e.g.
	 * "05.25".
	 */
	public static void appendPadded(double value, int width, StringBuilder sb) {
		int whole = (int) value;
		appendPadded(whole, width, sb);
		if (value != whole) {
			String fraction = BigDecimal.valueOf(value).subtract(BigDecimal.valueOf(whole))
				.stripTrailingZeros().toPlainString();
			sb.append(fraction, 1, fraction.length()); // skips the leading "0"
		}
	}

	/**
	 * Appends nothing for tzSign 0, "Z" for +00:00, else "+hh:mm" or "-hh:mm".
	 */
	public static void appendTimeZone(int tzSign, int tzHour, int tzMinute,
					StringBuilder sb) {
		if (tzSign == 0)
			return;
		if (tzHour == 0 && tzMinute == 0) {
			sb.append('Z');
			return;
		}
		sb.append((tzSign < 0) ? '-' : '+');
		appendPadded(tzHour, 2, sb);
		sb.append(':');
		appendPadded(tzMinute, 2, sb);
	}

	/////////////////////////////////////////////////////////////////////////
	// Days
	/////////////////////////////////////////////////////////////////////////

	/**
	 * Schema years have no year 0: -1 is 1 BCE, counted as year 0 here.
	 */
	private static long astronomical(int year) {
		return (year < 0) ? year + 1L : year;
	}

	static boolean isLeapYear(int year) {
		long y = astronomical(year);
		return (y % 4 == 0 && (y % 100 != 0 || y % 400 == 0));
	}

	static int daysInMonth(int year, int month) {
		switch (month) {
		case 2:
			return isLeapYear(year) ? 29 : 28;
		case 4: case 6: case 9: case 11:
			return 30;
		default:
			return 31;
		}
	}

	/**
	 * Days from 1970-01-01 to the given date.
	 */
	static long toDays(int year, int month, int day) {
		long y = astronomical(year) - ((month <= 2) ? 1 : 0);
		long era = Math.floorDiv(y, 400);
		long yoe = y - era * 400;
		long doy = (153 * (month + ((month > 2) ? -3 : 9)) + 2) / 5 + day - 1;
		long doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
		return era * 146097 + doe - 719468;
	}

	/**
	 * The inverse of toDays: stores year, month and day in ymd.
	 */
	static void fromDays(long days, int[] ymd) {
		long z = days + 719468;
		long era = Math.floorDiv(z, 146097);
		long doe = z - era * 146097;
		long yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365;
		long doy = doe - (365 * yoe + yoe / 4 - yoe / 100);
		long mp = (5 * doy + 2) / 153;
		int month = (int) ((mp < 10) ? mp + 3 : mp - 9);
		long y = yoe + era * 400 + ((month <= 2) ? 1 : 0);
		ymd[0] = (int) ((y <= 0) ? y - 1 : y);
		ymd[1] = month;
		ymd[2] = (int) (doy - (153 * mp + 2) / 5 + 1);
	}
}
