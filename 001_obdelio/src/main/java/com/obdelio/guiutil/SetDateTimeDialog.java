package com.obdelio.guiutil;

import java.awt.Component;
import java.util.Calendar;
import java.util.Locale;

/**
 * A dialog box letting the user choose a date and a time.
 */
public class SetDateTimeDialog extends DialogBase {
    protected final Calendar calendar;
    protected final SetDateTimePane editor;
    private boolean confirmed;

    public SetDateTimeDialog(Component parentComponent, String title) {
        this(parentComponent, title, null);
    }

    public SetDateTimeDialog(Component parentComponent, String title,
                         Locale locale) {
        super(parentComponent, title, true);
        if (locale == null) {
            locale = Locale.getDefault();
        }
        calendar = Calendar.getInstance(locale);
        editor = createDateTimePane(calendar, locale);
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

    /**
     * Lets the user change the date and time of the specified calendar. Returns
     * <code>false</code> (and leaves the calendar unchanged) if the user
     * canceled.
     */
    public boolean setDateTime(Calendar date) {
        calendar.setTimeZone(date.getTimeZone());
        calendar.setTimeInMillis(date.getTimeInMillis());
        editor.updateFields();

        confirmed = false;
        getRootPane().setDefaultButton(dialogButtons[0]);
        pack();
        setLocationRelativeTo(dialogAnchor);
        focusForm();
        setVisible(true);

        if (confirmed) {
            date.setTimeInMillis(calendar.getTimeInMillis());
        }
        return confirmed;
    }

    public void ok() {
        confirmed = true;
        close();
    }

    public void cancel() {
        confirmed = false;
        close();
    }
}
