/*
 * Converts between the text of a date, time or date-time form field and java.util.Date values,
 * using one of several formats. The constructor fixes the picker kind, the format, the locale and
 * an optional time zone. It builds a non-lenient DateFormat only for the PATTERN format, and works
 * out a default column width when none is given. parse turns field text into a Date or null, and
 * format turns a Date or Calendar back into text. getCalendar supplies the Calendar that the
 * renderer's dialogs and format both work on, so all of them agree on locale and time zone.
 */
package com.obdelio.xmledit.cssext.form;

import com.obdelio.xml.wxs.datatype.DateTimeValue;
import com.obdelio.xml.wxs.datatype.DateValue;
import com.obdelio.xml.wxs.datatype.InvalidDataException;
import com.obdelio.xml.wxs.datatype.TimeValue;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Its public final fields expose the settings and the resolved column width to the renderer.
 */
public final class DatePickerHelper {
    // ------------------------------------------------------------------------
    // Variables
    // ------------------------------------------------------------------------

    public final DatePickerType pick;
    /**
     * Chooses which branch of parse and format runs; PATTERN is the only format that uses
     * dateFormat.
     */
    public final DatePickerFormat format;
    public final Locale locale;
    /**
     * May be null, in which case DateFormat and Calendar use the default time zone.
     */
    public final TimeZone timeZone;
    /**
     * Always positive after construction: it is either the caller's positive value or a width
     * computed from format and pick.
     */
    public final int columns;

    /**
     * Null unless format is PATTERN; only the PATTERN branches of the constructor, parse and
     * format dereference it.
     */
    private DateFormat dateFormat;

    // ------------------------------------------------------------------------
    // Constructors and Finalizer
    // ------------------------------------------------------------------------

    public DatePickerHelper(DatePickerType pick,
                            DatePickerFormat format,
                            String pattern,
                            Locale locale,
                            TimeZone timeZone,
                            int columns) {
        this.pick = pick;
        this.format = format;

        // Callers must pass a locale; the assertion checks this only when assertions are enabled.
        assert (locale != null);
        this.locale = locale;
 
        this.timeZone = timeZone;
        dateFormat = null;

        // With no pattern, the locale's SHORT style for the picker kind is used; otherwise the
        // given pattern is read in the given locale.
        if (format == DatePickerFormat.PATTERN) {
            if (pattern == null) {
                switch (pick) {
                case DATE_TIME:
                    dateFormat = DateFormat.getDateTimeInstance(
                        DateFormat.SHORT, DateFormat.SHORT, locale);
                    break;

                case DATE:
                    dateFormat = DateFormat.getDateInstance(
                        DateFormat.SHORT, locale);
                    break;

                // Only TIME reaches this branch, because DATE_TIME and DATE are handled above.
                default:
                    // TIME

                    dateFormat = DateFormat.getTimeInstance(
                        DateFormat.SHORT, locale);
                    break;
                }
            } else {
                dateFormat = new SimpleDateFormat(pattern, locale);
            }

            // Setting the zone here makes parsing and formatting agree. The following
            // setLenient(false) makes parse reject out-of-range fields, such as a thirteenth
            // month, instead of rolling them over into the next year.
            if (timeZone != null) {
                dateFormat.setTimeZone(timeZone);
            }

            // Do NOT allow implicit correction of bad values.
            dateFormat.setLenient(false);
        }

        // A non-positive width asks for a default sized to the format's typical text, with one
        // spare column in the computed cases.
        if (columns <= 0) {
            switch (format) {
            // Uses the length of the current time in seconds, as Double.toString prints it, plus
            // one.
            case SECONDS_SINCE_EPOCH:
                columns = (Double.toString(System.currentTimeMillis() / 1000.0).length()+1);
                break;

            // Although it is written before later cases, default is still taken only for formats
            // that no other case names, that is, milliseconds since the epoch. A 13-digit
            // millisecond count gives 14 columns.
            default:
                // Milliseconds since the epoch.
                columns = (Long.toString(System.currentTimeMillis()).length()+1);
                break;

            // Fixed widths with room to spare beyond the zone-less standard text they hold.
            case STANDARD_OMIT_TIME_ZONE:
                switch (pick) {
                case DATE_TIME:
                    // yyyy-mm-ddThh:mm:ss

                    columns = 25;
                    break;

                case TIME:
                    // hh:mm:ss

                    columns = 15;
                    break;

                default:
                    // DATE
                    // yyyy-mm-dd

                    columns = 15;
                    break;
                }
                break;

            // Each width is the zone-less width plus 6, which leaves room for a "+hh:mm" offset.
            case STANDARD:
                // Same as STANDARD_OMIT_TIME_ZONE (see above) + 6

                switch (pick) {
                case DATE_TIME:
                    // yyyy-mm-ddThh:mm:ss+dd:dd
                    // 6+25 = 31

                    columns = 31;
                    break;

                case TIME:
                    // hh:mm:ss+dd:dd
                    // = 6+15 = 21;

                    columns = 21;
                    break;

                default:
                    // DATE
                    // yyyy-mm-dd+dd:dd
                    // = 6+15 = 21;

                    columns = 21;
                    break;
                }
                break;

            // dateFormat is non-null here because the PATTERN check above built it. A formatted
            // value 8 characters long gives 9 columns.
            case PATTERN:
                // The length of the string representing "now".

                String now = dateFormat.format(new Date());
                columns = now.length() + 1;
                break;
            }
        }

        this.columns = columns;
    }

    // ------------------------------------------------------------------------
    // Parsing and formatting
    // ------------------------------------------------------------------------

    // Return null if invalid.
    public Date parse(String string) {
        // Stays null when the text does not parse, so callers test the result instead of catching
        // exceptions.
        Date date = null;

        switch (format) {
        // Both standard formats go through the same value-class parser for each picker kind, and a
        // parse error leaves date null.
        case STANDARD_OMIT_TIME_ZONE:
            // Fall-through.
        case STANDARD:
            switch (pick) {
            case DATE_TIME:
                try {
                    DateTimeValue dateTime =
                        DateTimeValue.parseDateTime(string);
                    date = dateTime.toDate();
                } catch (InvalidDataException e) {
                }

                break;

            case TIME:
                try {
                    TimeValue time = TimeValue.parseTime(string);
                    date = time.toDate();
                } catch (InvalidDataException e) {
                }

                break;

            default:
                // DATE
                try {
                    DateValue day = DateValue.parseDate(string);
                    date = day.toDate();
                } catch (InvalidDataException e) {
                }

                break;
            }

            break;

        // Fractional seconds are scaled and rounded to the nearest millisecond, so "12.3456"
        // becomes 12346 ms.
        case SECONDS_SINCE_EPOCH:
            try {
                double seconds = Double.parseDouble(string);
                date = new Date((long) Math.rint(seconds * 1000.0));
            } catch (NumberFormatException e) {
            }

            break;

        // Only whole millisecond counts are accepted; "1.5" throws NumberFormatException and
        // yields null.
        default:
            // Milliseconds since the epoch.
            try {
                long millis = Long.parseLong(string);
                date = new Date(millis);
            } catch (NumberFormatException e) {
            }

            break;

        // Because parsing is non-lenient, invalid fields fail with ParseException and yield null.
        case PATTERN:
            try {
                date = dateFormat.parse(string);
            } catch (ParseException e) {
            }

            break;
        }

        return date;
    }

    /**
     * Builds a Calendar in the helper's time zone (or the default zone) and locale. A null date
     * leaves it at the current time, so an empty or unparseable field opens the pickers at now.
     */
    public Calendar getCalendar(Date date) {
        Calendar cal = (timeZone == null) ?
            Calendar.getInstance(locale) :
            Calendar.getInstance(timeZone, locale);

        if (date != null) {
            cal.setTime(date);
        }

        return cal;
    }

    /**
     * Goes through getCalendar so that a Date is formatted in the helper's zone; a null date
     * formats the current time.
     */
    public String format(Date date) {
        return format(getCalendar(date));
    }

    /**
     * The passed Calendar is modified: for DATE_TIME and TIME its milliseconds are cleared. date
     * is read before that, and only the DATE, epoch and PATTERN branches use it.
     */
    public String format(Calendar cal) {
        String string = null;
        Date date = cal.getTime();

        switch (format) {
        case STANDARD_OMIT_TIME_ZONE:
            // Fall-through.
        case STANDARD:
            // True only for STANDARD_OMIT_TIME_ZONE, which tells the value classes to leave out
            // the zone offset.
            boolean omitTimeZone =
                (format == DatePickerFormat.STANDARD_OMIT_TIME_ZONE);

            switch (pick) {
            // Clearing milliseconds keeps fractional seconds out of the standard text, so
            // 10:15:30.250 is written as 10:15:30.
            case DATE_TIME:
                // Drop the milliseconds.
                cal.set(Calendar.MILLISECOND, 0);

                DateTimeValue dateTime =
                    DateTimeValue.fromDate(cal.getTime(), omitTimeZone, null);
                string = dateTime.format();
                break;

            case TIME:
                // Drop the milliseconds.
                cal.set(Calendar.MILLISECOND, 0);

                TimeValue time =
                    TimeValue.fromDate(cal.getTime(), omitTimeZone, null);
                string = time.format();
                break;

            default:
                // DATE
                DateValue day =
                    DateValue.fromDate(date, omitTimeZone, null);
                string = day.format();
                break;
            }
            break;

        // Divides by 1000.0 so that milliseconds survive as a fraction; 12346 ms becomes "12.346".
        case SECONDS_SINCE_EPOCH:
            string = Double.toString(date.getTime() / 1000.0);
            break;

        // The same placement rule applies as in the constructor: only milliseconds since the epoch
        // reach this branch.
        default:
            // Milliseconds since the epoch.
            string = Long.toString(date.getTime());
            break;

        case PATTERN:
            string = dateFormat.format(date);
            break;
        }

        return string;
    }
}
