/*
 * Lets the user pick a time of day and a time zone offset, and returns them as text. selectTime
 * parses the starting value as a time and converts it with SelectDateTimeDialog.getCalendar into a
 * UTC calendar plus zone triple. It loads that triple into the zone tab and edits the calendar
 * through the inherited setTime. It then writes only the time part and the zone with
 * SelectDateTimeDialog.formatCalendar.
 */
package com.obdelio.xmledit.cmd.attribute;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.SetTimeDialog;
import com.obdelio.guiutil.SetTimePane;
import com.obdelio.xml.wxs.datatype.DateTimeValue;
import com.obdelio.xml.wxs.datatype.InvalidDataException;
import com.obdelio.xml.wxs.datatype.TimeValue;

import java.awt.Component;
import java.awt.Dialog;
import java.util.Calendar;

import javax.swing.JTabbedPane;

public class SelectTimeDialog extends SetTimeDialog
{
	private JTabbedPane tabbedPane;
	private TimeZonePane tzPane;

	public SelectTimeDialog(Dialog dialog, String title)
	{
		super(dialog, title);
	}

	public SelectTimeDialog(Component parentComponent, String title)
	{
		super(parentComponent, title);
	}

	protected SetTimePane createTimePane(Calendar calendar)
	{
		return new SetTimePane(calendar) {
				// Now overwrites only hour, minute and second from the current clock, leaving the
				// other fields of the calendar untouched.
				protected void now()
				{
					Calendar now = Calendar.getInstance();

					calendar.set(Calendar.HOUR_OF_DAY, 
						now.get(Calendar.HOUR_OF_DAY));
					calendar.set(Calendar.MINUTE, now.get(Calendar.MINUTE));	
					calendar.set(Calendar.SECOND, now.get(Calendar.SECOND));
				}
			};
	}

	protected Component createForm()
	{
		tabbedPane = new JTabbedPane();

		String title = Msg.msg("SDTD.time");
		// The time editor must stay at tab index 0 and the zone pane at index 1, because mnemonics
		// and focusForm refer to tabs by index.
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

	public String selectTime(String timeValue)
	{
		DateTimeValue dateTimeValue = null;
		if (timeValue != null) {
			timeValue = timeValue.trim();
			// Blank or unparsable text leaves dateTimeValue null, so getCalendar starts from the
			// current time with a zero zone.
			if (timeValue.length() > 0) {
				try {
					dateTimeValue = TimeValue.parseTime(timeValue).getDateTime();
				} catch (InvalidDataException e) {
					// Invalid value: start from the current time.
				}
			}
		}
		
		int[] tzInfo=new int[3];
		Calendar calendar = SelectDateTimeDialog.getCalendar(dateTimeValue, tzInfo); 
		
		setTimeZoneInfo(tzInfo);
		// When setTime returns false, null is returned and no value is produced.
		if (!setTime(calendar)) return null;
		
		// includeDate is false, so neither a date nor a T separator is written; the zone comes
		// from the pane after editing.
		return SelectDateTimeDialog.formatCalendar(
			calendar, false, true, getTimeZoneInfo());	
	}
}
