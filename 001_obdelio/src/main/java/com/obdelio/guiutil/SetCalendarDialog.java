package com.obdelio.guiutil;

import java.awt.Component;
import java.util.Calendar;
import java.util.Locale;

/**
 * What {@link SetDateDialog}, {@link SetTimeDialog} and
 * {@link SetDateTimeDialog} share: the calendar that their pane edits and
 * the showing of the dialog.
 */
abstract class SetCalendarDialog extends DialogBase {
    protected final Calendar calendar;
    private boolean confirmed;

    protected SetCalendarDialog(Component parentComponent, String title,
                                Calendar calendar) {
        super(parentComponent, title, true);
        this.calendar = calendar;
    }

    /** Returns the locale, or the default locale if it is null. */
    static Locale orDefault(Locale locale) {
        return (locale == null)? Locale.getDefault() : locale;
    }

    protected abstract void focusForm();

    /** Updates the fields of the pane from {@link #calendar}. */
    abstract void updateFields();

    /**
     * Lets the user change the specified calendar. Returns
     * <code>false</code> (and leaves the calendar unchanged) if the user
     * canceled.
     */
    boolean edit(Calendar date) {
        calendar.setTimeZone(date.getTimeZone());
        calendar.setTimeInMillis(date.getTimeInMillis());
        updateFields();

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
