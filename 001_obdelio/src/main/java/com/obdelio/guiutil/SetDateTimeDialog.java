package com.obdelio.guiutil;

import java.awt.Component;
import java.util.Calendar;
import java.util.Locale;

/**
 * A dialog box letting the user choose a date and a time.
 */
public class SetDateTimeDialog extends SetCalendarDialog {
    protected final SetDateTimePane editor;

    public SetDateTimeDialog(Component parentComponent, String title) {
        this(parentComponent, title, null);
    }

    public SetDateTimeDialog(Component parentComponent, String title,
                         Locale locale) {
        super(parentComponent, title, Calendar.getInstance(orDefault(locale)));
        editor = createDateTimePane(calendar, orDefault(locale));
        initialize(parentComponent, 90);
    }

    protected SetDateTimePane createDateTimePane(Calendar calendar, Locale locale) {
        return new SetDateTimePane(calendar, locale);
    }

    protected Component createForm() {
        return editor;
    }

    protected void focusForm() {
        editor.focusForm();
    }

    void updateFields() {
        editor.updateFields();
    }

    /**
     * Lets the user change the date and time of the specified calendar. Returns
     * <code>false</code> (and leaves the calendar unchanged) if the user
     * canceled.
     */
    public boolean setDateTime(Calendar date) {
        return edit(date);
    }
}
