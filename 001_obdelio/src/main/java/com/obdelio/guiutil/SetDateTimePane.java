/*
 * Stacks a date pane above a time pane, both built on the same Calendar, so each pane writes its
 * own fields into one shared date and time.
 */
package com.obdelio.guiutil;

import java.awt.BorderLayout;
import java.util.Calendar;
import java.util.Locale;

import javax.swing.JPanel;

/**
 * Edits the date and the time of a calendar.
 */
public class SetDateTimePane extends JPanel {
    protected final SetDatePane datePane;
    protected final SetTimePane timePane;

    public SetDateTimePane(Calendar calendar, Locale locale) {
        super(new BorderLayout(0, 5));
        // Both factory methods can be overridden to supply subclassed panes; they run inside this
        // constructor, before any subclass fields are set.
        datePane = createDatePane(calendar, locale);
        timePane = createTimePane(calendar);
        add(datePane, BorderLayout.CENTER);
        add(timePane, BorderLayout.SOUTH);
    }

    protected SetDatePane createDatePane(Calendar calendar, Locale locale) {
        return new SetDatePane(calendar, locale);
    }

    protected SetTimePane createTimePane(Calendar calendar) {
        return new SetTimePane(calendar);
    }

    /** Updates the fields from the calendar. */
    public void updateFields() {
        datePane.updateFields();
        timePane.updateFields();
    }

    public void focusForm() {
        datePane.focusForm();
    }
}
