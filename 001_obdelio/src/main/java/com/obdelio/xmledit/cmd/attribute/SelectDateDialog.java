/*
 * Lets the user pick a date and a time zone offset, and returns them as text. selectDate parses
 * the starting value and turns it into a UTC calendar plus a zone triple through
 * SelectDateTimeDialog.getCalendar. It loads that triple into a second tab and edits the calendar
 * through the inherited setDate. It then writes year-month-day and the zone with
 * SelectDateTimeDialog.formatCalendar.
 */
package com.obdelio.xmledit.cmd.attribute;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.SetDateDialog;
import com.obdelio.guiutil.SetDatePane;
import com.obdelio.xml.wxs.datatype.DateTimeValue;
import com.obdelio.xml.wxs.datatype.DateValue;
import com.obdelio.xml.wxs.datatype.InvalidDataException;

import java.awt.Component;
import java.awt.Dialog;
import java.util.Calendar;
import java.util.Locale;

import javax.swing.JTabbedPane;

public class SelectDateDialog extends SetDateDialog
{
	private JTabbedPane tabbedPane;
	private TimeZonePane tzPane;

	public SelectDateDialog(Dialog dialog, String title)
	{
		super(dialog, title);
	}

	public SelectDateDialog(Dialog dialog, String title, Locale locale)
	{
		super(dialog, title, locale);
	}

	public SelectDateDialog(Component parentComponent, String title)
	{
		super(parentComponent, title);
	}

	public SelectDateDialog(Component parentComponent, String title,
		Locale locale)
	{
		super(parentComponent, title, locale);
	}

	protected SetDatePane createDatePane(Calendar calendar, Locale locale)
	{
		return new SetDatePane(calendar, locale) {
				// Today overwrites only year, month and day, taken from the default time zone's
				// clock, so the calendar's time fields keep their values.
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

	protected Component createForm()
	{
		tabbedPane = new JTabbedPane();

		String title = Msg.msg("SDTD.date");
		// The date editor must stay at tab index 0 and the zone pane at index 1, because the
		// mnemonic calls and focusForm address tabs by index.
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

	public String selectDate(String dateValue)
	{
		DateTimeValue dateTimeValue = null;
		if (dateValue != null) {
			dateValue = dateValue.trim();
			// Blank or unparsable text leaves dateTimeValue null, and getCalendar then starts from
			// the current date with an all-zero zone triple.
			if (dateValue.length() > 0) {
				try {
					dateTimeValue = DateValue.parseDate(dateValue).getDateTime();
				} catch (InvalidDataException e) {
					// Invalid value: start from the current date.
				}
			}
		}
		
		int[] tzInfo=new int[3];
		Calendar calendar = SelectDateTimeDialog.getCalendar(dateTimeValue, tzInfo); 
		
		setTimeZoneInfo(tzInfo);
		// When setDate returns false, no value is produced and null is returned.
		if (!setDate(calendar)) return null;
		
		// The zone is read back from the pane, so changes made in the zone tab are kept; time
		// fields are not written.
		return SelectDateTimeDialog.formatCalendar(
			calendar, true, false, getTimeZoneInfo());
	}
}
