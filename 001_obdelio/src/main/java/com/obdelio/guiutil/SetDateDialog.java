package com.obdelio.guiutil;

import java.awt.Component;
import java.util.Calendar;
import java.util.Locale;

/**
 * A dialog box letting the user choose a date.
 */
public class SetDateDialog extends SetCalendarDialog {
    protected final SetDatePane editor;

    public SetDateDialog(Component parentComponent, String title) {
        this(parentComponent, title, null);
    }

    public SetDateDialog(Component parentComponent, String title,
                         Locale locale) {
        super(parentComponent, title, Calendar.getInstance(orDefault(locale)));
        editor = createDatePane(calendar, orDefault(locale));
        initialize(parentComponent, 90);
    }

    protected SetDatePane createDatePane(Calendar calendar, Locale locale) {
        return new SetDatePane(calendar, locale);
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
     * Lets the user change the date of the specified calendar. Returns
     * <code>false</code> (and leaves the calendar unchanged) if the user
     * canceled.
     */
    public boolean setDate(Calendar date) {
        return edit(date);
    }
}
