/*
 * Converts between XML Schema date and time lexical values and localized display text for one data
 * type. The constructor takes an explicit pattern or, when there is none, a SHORT locale style or
 * a fixed pattern for each type. It makes the format strict and works out a column width.
 * formatValue parses XML text into a Date and formats it, falling back to the input; unformatValue
 * does the reverse and returns null when parsing fails.
 */
package com.obdelio.xmledit.cssext.form;

import com.obdelio.xml.wxs.datatype.DateTimeValue;
import com.obdelio.xml.wxs.datatype.DateValue;
import com.obdelio.xml.wxs.datatype.GDayValue;
import com.obdelio.xml.wxs.datatype.GMonthDayValue;
import com.obdelio.xml.wxs.datatype.GMonthValue;
import com.obdelio.xml.wxs.datatype.GYearMonthValue;
import com.obdelio.xml.wxs.datatype.GYearValue;
import com.obdelio.xml.wxs.datatype.InvalidDataException;
import com.obdelio.xml.wxs.datatype.TimeValue;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DateFieldFormatter implements ValueFormatter {
    public final DateFormat dateFormat;
    /**
     * True when produced XML values should leave out a time zone: always with built-in formats,
     * and with explicit patterns only when they have no unquoted z or Z.
     */
    public final boolean omitTimeZone;
    public final DateType dateType;
    public final int columnCount;

    public DateFieldFormatter(
        String pattern, Locale locale, TimeZone timeZone, 
	String type, int columns) {
        DateType dt = DateType.fromString(type);
        // A type string that fromString does not recognize falls back to DATE.
        if(dt == null) {
            dt = DateType.DATE;
        }
	dateType = dt;

        if(pattern == null) {
            DateFormat dateFormat2;

	    switch(dt) {
            case DATE_TIME:
	        dateFormat2 = DateFormat.getDateTimeInstance(
		    DateFormat.SHORT, DateFormat.SHORT, locale);
                break;

            case TIME:
	        dateFormat2 = DateFormat.getTimeInstance(
		    DateFormat.SHORT, locale);
                break;

            // DATE shares its label with default; the partial-type cases below stay reachable
            // through their own labels.
            case DATE: default:
	        dateFormat2 = DateFormat.getDateInstance(
		    DateFormat.SHORT, locale);
                break;
            case G_DAY:
                // These fixed patterns use slashes whatever the locale, and they ignore locale
                // conventions for field order.
                dateFormat2 = new SimpleDateFormat("dd", locale);
                break;
            case G_MONTH_DAY:
                dateFormat2 = new SimpleDateFormat("MM/dd", locale);
                break;
            case G_MONTH:
                dateFormat2 = new SimpleDateFormat("MM", locale);
                break;
            case G_YEAR_MONTH:
                dateFormat2 = new SimpleDateFormat("yyyy/MM", locale);
                break;
            case G_YEAR:
                dateFormat2 = new SimpleDateFormat("yyyy", locale);
                break;
            }

            dateFormat = dateFormat2;
            omitTimeZone = true;
        } else {
            dateFormat = new SimpleDateFormat(pattern, locale);
            omitTimeZone = !containsTimeZone(pattern);
        }

	// With null, the format keeps the default time zone it was created with.
	if(timeZone != null) {
	    dateFormat.setTimeZone(timeZone);
	    // else: use default time zone.
	}

        // Non-lenient parsing rejects out-of-range fields, such as month 13, instead of rolling
        // them into the next year.
        dateFormat.setLenient(false);

	// Integer.MAX_VALUE asks for a width fitted to the format: the length of the current time
	// formatted, plus one; a 7-character result gives 8 columns.
	if(columns == Integer.MAX_VALUE) {
	    columns = dateFormat.format(new Date()).length() + 1;
	} else if(columns <= 0) {
	    // Zero or negative counts fall back to 20 columns.
	    columns = 20;
	} else {
	    // keep.
	}

	columnCount = columns;
    }

    /**
     * Looks for time zone letters z or Z outside quoted literals. In "h 'o''clock' z", the doubled
     * quote stays literal without ending the quote, and the z after the closing quote returns
     * true; "HH:mm 'Zulu'" returns false.
     */
    private static final boolean containsTimeZone(String pattern) {
        boolean inQuotes = false;

        for(int i = 0, n = pattern.length(); i < n; ++i) {
            char c = pattern.charAt(i);

            switch(c) {
            case '\'':
                // Two consecutive quotes stand for one literal quote.
                if(i+1 < n && pattern.charAt(i+1) == '\'') {
                    ++i;
                } else {
                    inQuotes = !inQuotes;
                }
                break;
            case 'z':
            case 'Z':
                if(!inQuotes) {
                    return true;
                }
                break;
            default:
                break;
            }
        }

        return false;
    }

    // Implementation of ValueFormatter ----------------------------------------

    public String formatValue(String xmlValue) {
        Date date = null;
        // Only the trimmed copy is parsed; on failure the original, untrimmed xmlValue is
        // returned.
        String value = xmlValue.trim();

        // Each case parses with the matching schema type, and an InvalidDataException leaves date
        // null.
        switch(dateType) {
        case DATE_TIME:
            try {
                date = DateTimeValue.parseDateTime(value).toDate();
            } catch(InvalidDataException e) {
                // null
            }
            break;

        case TIME:
            try {
                date = TimeValue.parseTime(value).toDate();
            } catch(InvalidDataException e) {
                // null
            }
            break;

        case DATE: default:
            try {
                date = DateValue.parseDate(value).toDate();
            } catch(InvalidDataException e) {
                // null
            }
            break;

        case G_DAY:
            try {
                date = GDayValue.parseGDay(value).toDate();
            } catch(InvalidDataException e) {
            }
            break;

        case G_MONTH_DAY:
            try {
                date = GMonthDayValue.parseGMonthDay(value).toDate();
            } catch(InvalidDataException e) {
            }
            break;

        case G_MONTH:
            try {
                date = GMonthValue.parseGMonth(value).toDate();
            } catch(InvalidDataException e) {
            }
            break;

        case G_YEAR_MONTH:
            try {
                date = GYearMonthValue.parseGYearMonth(value).toDate();
            } catch(InvalidDataException e) {
            }
            break;

        case G_YEAR:
            try {
                date = GYearValue.parseGYear(value).toDate();
            } catch(InvalidDataException e) {
            }
            break;
        }

	if(date != null) {
	    return dateFormat.format(date);
	} else {
	    return xmlValue;
	}
    }

    public String unformatValue(String displayValue) {
	// Stays null when the display text cannot be parsed, which tells callers the input was
	// rejected.
	String v = null;

	try {
	    // DateFormat.parse(String) needs only a parsable prefix, so trailing text after a valid
	    // value is ignored.
	    Date d = dateFormat.parse(displayValue.trim());

            switch(dateType) {
            case DATE_TIME:
                // Full date and time types are written with format(), while the partial g types
                // below use toString().
                v = DateTimeValue.fromDate(d, omitTimeZone, null).format();
                break;
            case TIME:
                v = TimeValue.fromDate(d, omitTimeZone, null).format();
                break;
            case DATE:
            default:
                v = DateValue.fromDate(d, omitTimeZone, null).format();
                break;
            case G_DAY:
                v = GDayValue.fromDate(d, omitTimeZone, null).toString();
                break;
            case G_MONTH_DAY:
                v = GMonthDayValue.fromDate(d, omitTimeZone, null).toString();
                break;
            case G_MONTH:
                v = GMonthValue.fromDate(d, omitTimeZone, null).toString();
                break;
            case G_YEAR_MONTH:
                v = GYearMonthValue.fromDate(d, omitTimeZone, null).toString();
                break;
            case G_YEAR:
                v = GYearValue.fromDate(d, omitTimeZone, null).toString();
                break;
            }
	} catch(ParseException e) {
	}

	return v;
    }
}
