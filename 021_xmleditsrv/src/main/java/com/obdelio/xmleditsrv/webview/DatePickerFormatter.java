/*
 * Converts date and time values between the form handled by DatePickerHelper and a fixed numeric
 * form used on the client. The client pattern is chosen from the picker type and parsed strictly.
 * formatValue goes from the helper's form to the client form; unformatValue goes back, first
 * padding a missing seconds field. Either direction gives a fallback rather than an exception when
 * parsing fails.
 */
package com.obdelio.xmleditsrv.webview;

import com.obdelio.xmledit.cssext.form.DatePickerFormat;
import com.obdelio.xmledit.cssext.form.DatePickerHelper;
import com.obdelio.xmledit.cssext.form.DatePickerType;
import com.obdelio.xmledit.cssext.form.ValueFormatter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * ValueFormatter for <code>XXE-DATE-TIME-PICKER</code>.
 */
final class DatePickerFormatter implements ValueFormatter {
  private final DatePickerHelper helper;
  
  private final SimpleDateFormat clientFormat; 
  private final Calendar clientCalendar;
  
  public DatePickerFormatter(DatePickerType type, 
			     DatePickerFormat format, String pattern, 
			     Locale locale, TimeZone timezone, 
			     int anchorYear)
  {
    this.helper = new DatePickerHelper(
      type, format, pattern, locale, timezone, anchorYear);
    
    String pf;
    // DATE_TIME and DATE have their own patterns; every other type gets the time-only pattern.
    switch (type) {
    case DATE_TIME:
      pf = "yyyy-MM-dd'T'HH:mm:ss";
      break;
    case DATE:
      pf = "yyyy-MM-dd";
      break;
    default:
      pf = "HH:mm:ss";
      break;
    }
    
    this.clientFormat = new SimpleDateFormat(pf, locale);
    // With no time zone given, the SimpleDateFormat keeps the JVM default zone.
    if (timezone != null) {
      this.clientFormat.setTimeZone(timezone);
    }
    // Strict parsing rejects out-of-range fields, e.g. "2021-02-30", instead of rolling them over.
    this.clientFormat.setLenient(false);
    
    // Reused by every unformatValue call; each call sets its time before formatting.
    this.clientCalendar = helper.getCalendar(null);
  }
  
  // ---------------------------------------------------------------------
  // ValueFormatter
  // ---------------------------------------------------------------------
  
  @Override
  public String formatValue(String value) {
    String result = value;
    
    // If the helper cannot parse the trimmed input, the original untrimmed value is returned as it
    // is.
    Date date = this.helper.parse(value.trim());
    if (date != null) {
      result = this.clientFormat.format(date);
    }
    
    return result;
  }
  
  @Override
  public String unformatValue(String value) {
    String result = null;
    
    if (value != null) {
      // Add the seconds when the time has only hours and minutes.
      value = value.trim();
      
      // Exactly one colon means hours and minutes only, so ":00" is appended. "2021-05-04T6:30"
      // becomes "2021-05-04T6:30:00", while "06:30:15" and "2021-05-04" are left as they are.
      int i = value.lastIndexOf(':');
      if (i > 0) {
        int j = value.lastIndexOf(':', i - 1);
        
        if (j < 0) {
          // 6:0 -> 6:0:00
          // 6:00 -> 6:00:00
          value += ":00";
        }
      }
    }
    
    if (value != null) {
      try {
        // On a parse failure the result stays null, so callers get null rather than an exception.
        Date date = this.clientFormat.parse(value);
        this.clientCalendar.setTime(date);
        result = this.helper.format(this.clientCalendar);
      }
      catch (ParseException pex) {
        // nop
      }
    }

    return result;
  }    
}
