package com.obdelio.xml.wxs.datatype;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A value of xs:duration: a signed number of months and a signed number of seconds.
 */
@SuppressWarnings("serial")
public class DurationValue extends Value {
	private static final Pattern LEXICAL = Pattern.compile(
		"(-)?P(?:(\\d+)Y)?(?:(\\d+)M)?(?:(\\d+)D)?"
		+ "(T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+(?:\\.\\d*)?)S)?)?");

	/** Year and month of the first-of-month reference points that order durations. */
	private static final int[][] REFERENCES = {
		{1696, 9}, {1697, 2}, {1903, 3}, {1903, 7}
	};

	private final long months;
	private final BigDecimal seconds;

	public DurationValue(long months, BigDecimal seconds) {
		this.months = months;
		this.seconds = seconds.stripTrailingZeros();
	}

	/**
	 * Expects "[-]PnYnMnDTnHnMnS", where at least one field is present and "T" is followed by at
	 * least one field.
	 */
	public static DurationValue parseDuration(String value) throws InvalidDataException {
		Matcher m = LEXICAL.matcher(value);
		if (!m.matches() || value.endsWith("P") || value.endsWith("T"))
			throw DataType.syntaxError(value, "duration");

		try {
			long months = 12 * number(m.group(2)) + number(m.group(3));
			BigDecimal seconds = BigDecimal.valueOf(
				86400 * number(m.group(4)) + 3600 * number(m.group(6))
				+ 60 * number(m.group(7)));
			if (m.group(8) != null)
				seconds = seconds.add(new BigDecimal(m.group(8)));
			if (m.group(1) != null)
				return new DurationValue(-months, seconds.negate());
			return new DurationValue(months, seconds);
		} catch (NumberFormatException | ArithmeticException e) {
			throw new InvalidDataException("cvc-datatype-valid.1.2.1",
				Msg.msg("outOfRange", value, "duration"));
		}
	}

	private static long number(String digits) {
		if (digits == null)
			return 0;
		long n = Long.parseLong(digits);
		if (n > Integer.MAX_VALUE)
			throw new NumberFormatException(digits);
		return n;
	}

	/**
	 * The form with years, months, days, hours, minutes and seconds each in their range, e.g.
	 * "P1Y2MT1H".
	 */
	public String toString() {
		boolean negative = (months < 0 || seconds.signum() < 0);
		long m = Math.abs(months);
		BigDecimal s = seconds.abs();
		BigDecimal[] dr = s.divideAndRemainder(BigDecimal.valueOf(86400));
		long days = dr[0].longValue();
		long rest = dr[1].longValue();
		BigDecimal sec = dr[1].subtract(BigDecimal.valueOf(rest - rest % 60));

		StringBuilder sb = new StringBuilder(negative ? "-P" : "P");
		if (m / 12 != 0)
			sb.append(m / 12).append('Y');
		if (m % 12 != 0)
			sb.append(m % 12).append('M');
		if (days != 0)
			sb.append(days).append('D');
		if (rest != 0 || sec.signum() != 0) {
			sb.append('T');
			if (rest / 3600 != 0)
				sb.append(rest / 3600).append('H');
			if (rest % 3600 / 60 != 0)
				sb.append(rest % 3600 / 60).append('M');
			if (sec.signum() != 0)
				sb.append(sec.stripTrailingZeros().toPlainString()).append('S');
		}
		if (sb.length() <= 2)
			sb.append("T0S");
		return sb.toString();
	}

	public int hashCode() {
		return Long.hashCode(months) ^ seconds.hashCode();
	}

	public boolean equals(Object o) {
		return (o instanceof DurationValue && compareTo((DurationValue) o) == 0);
	}

	/**
	 * Compares the instants reached by adding both durations to each of four reference
	 * dateTimes: the durations are ordered only when all four agree, e.g. P1M and P30D are
	 * incomparable (-2).
	 */
	public int compareTo(Value value) {
		if (!(value instanceof DurationValue))
			return -2;
		DurationValue other = (DurationValue) value;

		int result = 0;
		for (int i = 0; i < REFERENCES.length; ++i) {
			long days = daysAfter(REFERENCES[i], months)
				- daysAfter(REFERENCES[i], other.months);
			int r = BigDecimal.valueOf(86400 * days).add(seconds)
				.compareTo(other.seconds);
			if (i > 0 && r != result)
				return -2;
			result = r;
		}
		return result;
	}

	private static long daysAfter(int[] yearMonth, long months) {
		long m = yearMonth[1] - 1 + months;
		return DateTimeUtil.toDays((int) (yearMonth[0] + Math.floorDiv(m, 12)),
					Math.floorMod(m, 12) + 1, 1);
	}
}
