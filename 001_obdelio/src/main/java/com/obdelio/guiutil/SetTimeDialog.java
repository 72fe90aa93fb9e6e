package com.obdelio.guiutil;

import java.awt.Component;
import java.util.Calendar;

/**
 * A dialog box letting the user choose a time.
 */
public class SetTimeDialog extends DialogBase {
    protected final Calendar calendar;
    protected final SetTimePane editor;
    private boolean confirmed;

    public SetTimeDialog(Component parentComponent, String title) {
        super(parentComponent, title, true);
        calendar = Calendar.getInstance();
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

    /**
     * Lets the user change the time of the specified calendar. Returns
     * <code>false</code> (and leaves the calendar unchanged) if the user
     * canceled.
     */
    public boolean setTime(Calendar date) {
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
