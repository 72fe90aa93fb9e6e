package com.obdelio.guiutil;

import java.awt.Component;
import java.util.Calendar;

/**
 * A dialog box letting the user choose a time.
 */
public class SetTimeDialog extends SetCalendarDialog {
    protected final SetTimePane editor;

    public SetTimeDialog(Component parentComponent, String title) {
        super(parentComponent, title, Calendar.getInstance());
        editor = createTimePane(calendar);
        initialize(parentComponent, 90);
    }

    protected SetTimePane createTimePane(Calendar calendar) {
        return new SetTimePane(calendar);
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
     * Lets the user change the time of the specified calendar. Returns
     * <code>false</code> (and leaves the calendar unchanged) if the user
     * canceled.
     */
    public boolean setTime(Calendar date) {
        return edit(date);
    }
}
