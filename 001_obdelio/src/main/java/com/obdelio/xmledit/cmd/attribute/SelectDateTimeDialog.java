/*
 * Supplies a date-and-time picker with a time zone tab, plus two static helpers shared with the
 * date-only and time-only pickers. getCalendar turns a parsed value into a UTC calendar whose
 * fields hold the value's own date and time unchanged, while the zone travels separately as a
 * sign, hours, minutes triple. formatCalendar writes the calendar's fields and that triple back as
 * text. selectDateTime chains them: parse, getCalendar, load the zone pane, edit through
 * setDateTime, then format with the zone read back from the pane.
 */
package com.obdelio.xmledit.cmd.attribute;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.SetDatePane;
import com.obdelio.guiutil.SetDateTimeDialog;
import com.obdelio.guiutil.SetDateTimePane;
import com.obdelio.guiutil.SetTimePane;
import com.obdelio.xml.wxs.datatype.DateTimeUtil;
import com.obdelio.xml.wxs.datatype.DateTimeValue;
import com.obdelio.xml.wxs.datatype.InvalidDataException;

import java.awt.Component;
import java.awt.Dialog;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.swing.JTabbedPane;

public class SelectDateTimeDialog extends SetDateTimeDialog
{
	private JTabbedPane tabbedPane;
	private TimeZonePane tzPane;

	public SelectDateTimeDialog(Dialog dialog, String title)
	{
		super(dialog, title);
	}

	public SelectDateTimeDialog(Dialog dialog, String title, Locale locale)
	{
		super(dialog, title, locale);
	}

	public SelectDateTimeDialog(Component parentComponent, String title)
	{
		super(parentComponent, title);
	}

	public SelectDateTimeDialog(Component parentComponent, String title,
		Locale locale)
	{
		super(parentComponent, title, locale);
	}

	protected SetDateTimePane createDateTimePane(Calendar calendar, 
		Locale locale)
	{
		// Both nested panes replace their today and now actions. Only the date fields, or only
		// hour, minute and second, are overwritten from the current clock, and every other field
		// is left as it was.
		return new SetDateTimePane(calendar, locale) {
			protected SetDatePane createDatePane(Calendar calendar,
				Locale locale)
			{
				return new SetDatePane(calendar, locale) {
					protected void today()
					{
						Calendar now = Calendar.getInstance();

						calendar.set(Calendar.YEAR, now.get(Calendar.YEAR));
						calendar.set(Calendar.MONTH, now.get(Calendar.MONTH));
						calendar.set(Calendar.DAY_OF_MONTH, 
							now.get(Calendar.DAY_OF_MONTH));
					}
				};
			}

			protected SetTimePane createTimePane(Calendar calendar)
			{
				return new SetTimePane(calendar) {
					protected void now()
					{
						Calendar now = Calendar.getInstance();

						calendar.set(Calendar.HOUR_OF_DAY, 
							now.get(Calendar.HOUR_OF_DAY));
						calendar.set(Calendar.MINUTE, 
							now.get(Calendar.MINUTE));
						calendar.set(Calendar.SECOND, 
							now.get(Calendar.SECOND));
					}
				};
			}
		};
	}

	protected Component createForm()
	{
		tabbedPane = new JTabbedPane();

		String title = Msg.msg("SDTD.dateTime");
		// The editor must stay at tab index 0 and the zone pane at index 1, since the mnemonic
		// calls and focusForm address tabs by index.
		tabbedPane.add(DialogUtil.buttonLabel(title), editor);
		DialogUtil.setDisplayedMnemonic(tabbedPane, 0, title);

		tzPane = new TimeZonePane();

		title = Msg.msg("SDTD.timeZone");
		tabbedPane.add(DialogUtil.buttonLabel(title), tzPane);
		DialogUtil.setDisplayedMnemonic(tabbedPane, 1, title);

		tabbedPane.setSelectedIndex(0);
		return tabbedPane;
	}
	
	protected void focusForm()
	{
		// The first tab is selected before focusing so the editor is showing when it takes focus.
		tabbedPane.setSelectedIndex(0);
		editor.focusForm();
	}

	public void setTimeZoneInfo(int[] tzInfo)
	{
		tzPane.setInfo(tzInfo);
	}
	
	public int[] getTimeZoneInfo()
	{
		return tzPane.getInfo();
	}

	public String selectDateTime(String dateTimeValue)
	{
		DateTimeValue value = null;
		if (dateTimeValue != null) {
			dateTimeValue = dateTimeValue.trim();
			// Empty or unparsable text leaves value null, so the picker starts from the current
			// date and time with an all-zero zone triple.
			if (dateTimeValue.length() > 0) {
				try {
					value = DateTimeValue.parseDateTime(dateTimeValue);
				} catch (InvalidDataException e) {
					// Invalid value: start from the current date and time.
				}
			}
		}
	
		int[] tzInfo=new int[3];
		Calendar calendar = getCalendar(value, tzInfo); 
 
		setTimeZoneInfo(tzInfo);
		// When setDateTime returns false, no value is produced and null is returned.
		if (!setDateTime(calendar)) return null;
		
		// Both date and time are written, with the zone taken from the pane after editing;
		// milliseconds are dropped because formatCalendar writes whole seconds only.
		return formatCalendar(calendar, true, true, getTimeZoneInfo());
	}
	
	/**
	 * tzInfo must have at least 3 slots. The value's fields are set as local fields of a
	 * UTC calendar, with no conversion. The zone is kept apart in tzInfo as sign, hours,
	 * minutes.
	 */
	static Calendar getCalendar(DateTimeValue value, int[] tzInfo)
	{
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		if (value == null) {
			tzInfo[2] = tzInfo[1] = tzInfo[0] = 0;
			// The current local date and time are copied field by field; milliseconds are
			// cleared so the start value has whole seconds.
			Calendar now = Calendar.getInstance();
			calendar.clear();
			calendar.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH),
				now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY),
				now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
			calendar.set(Calendar.MILLISECOND, 0);
		} else {					
			tzInfo[0] = value.getTimeZoneSign();
			tzInfo[1] = value.getTimeZoneHour();
			tzInfo[2] = value.getTimeZoneMinute();

			int year = value.getYear();
				
			// The parsed month counts from 1 while Calendar counts from 0, hence month - 1 in the
			// set call below.
			int month = value.getMonth();
			int day = value.getDay();
				
			int hour = value.getHour();
			int minute = value.getMinute();
			double d = value.getSecond();
		
			// The fractional second is split off: for 12.25, rint gives 12.0 and the millisecond
			// part is (12.25 - 12.0) * 1000 = 250.
			double intPart = Math.rint(d);
			int millisecond = (int) ((d - intPart) * 1000);
		
			calendar.set(year, month - 1, day, hour, minute, (int) intPart);
			calendar.set(Calendar.MILLISECOND, millisecond);
		}
		return calendar;
	}
	
	static String formatCalendar(Calendar calendar, boolean includeDate,
		boolean includeTime, int[] tzInfo)
	{
		StringBuilder buf = new StringBuilder();
		if (includeDate) {
			int year = calendar.get(Calendar.YEAR); 
			// Calendar reports BC years as positive numbers within the BC era; 1 - year puts them
			// on one scale where 1 BC becomes 0 and 2 BC becomes -1.
			if (calendar.get(Calendar.ERA) == GregorianCalendar.BC) year = 1 - year;
			int month = calendar.get(Calendar.MONTH) + 1; 
			int day = calendar.get(Calendar.DAY_OF_MONTH);
	
			// A negative year is written as a minus sign and its padded magnitude, so -1 becomes
			// -0001, while year 5 becomes 0005.
			if (year < 0) {
				buf.append('-');
				DateTimeUtil.appendPadded(-year, 4, buf);
			} else {
				DateTimeUtil.appendPadded(year, 4, buf);
			}
	
			buf.append('-');
			DateTimeUtil.appendPadded(month, 2, buf);
	
			buf.append('-');
	
			DateTimeUtil.appendPadded(day, 2, buf);
		}
		
		// The T separator is written only when both the date and the time parts are present.
		if (includeDate && includeTime) buf.append('T');
		if (includeTime) {
			int hour = calendar.get(Calendar.HOUR_OF_DAY); 
			int minute = calendar.get(Calendar.MINUTE); 
			int second = calendar.get(Calendar.SECOND); 

			DateTimeUtil.appendPadded(hour, 2, buf);
	
			buf.append(':');
			DateTimeUtil.appendPadded(minute, 2, buf);

			buf.append(':');
			DateTimeUtil.appendPadded(second, 2, buf);
		}
	
		// The zone triple is appended in every case, after whichever parts were written.
		DateTimeUtil.appendTimeZone(tzInfo[0], tzInfo[1], tzInfo[2], buf);
		
		return buf.toString();
	}	
}
