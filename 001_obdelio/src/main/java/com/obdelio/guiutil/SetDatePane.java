/*
 * Edits the year, month and day of one shared Calendar in place, through a month list, a year
 * spinner, a today button and a seven-column grid of day toggles. Month and year changes go
 * through setField, which writes the calendar and then rebuilds every control from it in
 * updateFields. The updating flag stops that rebuild from feeding back into the listeners.
 */
package com.obdelio.guiutil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

/**
 * Edits the date (year, month, day of month) of a calendar: a month, a year
 * and the grid of the days of the month. The calendar is updated as the user
 * changes the fields.
 */
public class SetDatePane extends JPanel {
    protected final Calendar calendar;
    protected final Locale locale;

    private final JComboBox<String> monthCombo;
    private final JSpinner yearSpinner;
    private final JPanel dayGrid;
    private boolean updating;

    public SetDatePane(Calendar calendar, Locale locale) {
        super(new BorderLayout(0, 5));
        this.calendar = calendar;
        this.locale = (locale == null)? Locale.getDefault() : locale;

        DateFormatSymbols symbols = DateFormatSymbols.getInstance(this.locale);
        String[] months = new String[12];
        // Only twelve names are kept, so combo index i matches Calendar.MONTH value i, with 0
        // being January.
        System.arraycopy(symbols.getMonths(), 0, months, 0, 12);
        monthCombo = new JComboBox<String>(months);
        monthCombo.addActionListener(e -> {
            if (!updating) {
                setField(Calendar.MONTH, monthCombo.getSelectedIndex());
            }
        });

        // The starting 2000 is replaced by the calendar's year when the constructor ends with
        // updateFields; years are limited to 1 through 9999.
        yearSpinner = new JSpinner(new SpinnerNumberModel(2000, 1, 9999, 1));
        yearSpinner.setEditor(new JSpinner.NumberEditor(yearSpinner, "0"));
        yearSpinner.addChangeListener(e -> {
            if (!updating) {
                setField(Calendar.YEAR, (Integer) yearSpinner.getValue());
            }
        });

        JButton todayButton =
            new JButton(DialogUtil.buttonLabel(Msg.msg("SDP.today")));
        DialogUtil.setMnemonic(todayButton, Msg.msg("SDP.today"));
        todayButton.addActionListener(e -> {
            today();
            updateFields();
        });

        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
        top.add(monthCombo);
        top.add(yearSpinner);
        top.add(todayButton);
        add(top, BorderLayout.NORTH);

        dayGrid = new JPanel(new GridLayout(0, 7, 2, 2));
        add(dayGrid, BorderLayout.CENTER);

        updateFields();
    }

    /** Sets a field, keeping the day of month in the new month. */
    private void setField(int field, int value) {
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Moving to day 1 first keeps a lenient calendar from rolling into the next month, and the
        // old day is then clamped to the new month's length: January 31 switched to February of a
        // non-leap year becomes February 28.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(field, value);
        calendar.set(Calendar.DAY_OF_MONTH,
                     Math.min(day, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
        updateFields();
    }

    /** Sets the date of the calendar to the current date. */
    protected void today() {
        // Copies only the year, month and day of the current date, in the calendar's own time
        // zone, so the time of day is kept.
        Calendar now = Calendar.getInstance(calendar.getTimeZone());
        calendar.set(Calendar.YEAR, now.get(Calendar.YEAR));
        calendar.set(Calendar.MONTH, now.get(Calendar.MONTH));
        calendar.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH));
    }

    /** Updates the fields from the calendar. */
    public void updateFields() {
        // Setting the combo and the spinner fires their listeners; while the flag is set they skip
        // setField, so loading does not write back to the calendar.
        updating = true;
        monthCombo.setSelectedIndex(calendar.get(Calendar.MONTH));
        yearSpinner.setValue(calendar.get(Calendar.YEAR));
        updating = false;

        dayGrid.removeAll();

        DateFormatSymbols symbols = DateFormatSymbols.getInstance(locale);
        String[] weekdays = symbols.getShortWeekdays();
        int firstDay = calendar.getFirstDayOfWeek();
        for (int i = 0; i < 7; ++i) {
            // With Monday (2) as the first day, i = 0 gives 2 and i = 6 gives ((1 + 6) % 7) + 1 =
            // 1, which is Sunday; this is the 1-based index the weekday names use.
            int weekday = ((firstDay - 1 + i) % 7) + 1;
            dayGrid.add(new JLabel(weekdays[weekday], SwingConstants.CENTER));
        }

        Calendar first = (Calendar) calendar.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        // Counts the blank cells before day 1 on a clone, so the edited day is untouched: a month
        // starting on Wednesday (4) with Monday first gets (4 - 2 + 7) % 7 = 2 blank cells.
        int offset = (first.get(Calendar.DAY_OF_WEEK) - firstDay + 7) % 7;
        for (int i = 0; i < offset; ++i) {
            dayGrid.add(new JLabel());
        }

        // The group keeps one day selected. A day button writes its day directly without a
        // rebuild, because the layout of the month does not change.
        ButtonGroup group = new ButtonGroup();
        int selectedDay = calendar.get(Calendar.DAY_OF_MONTH);
        int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int day = 1; day <= days; ++day) {
            final int d = day;
            JToggleButton button = new JToggleButton(Integer.toString(day));
            button.setMargin(new java.awt.Insets(1, 1, 1, 1));
            button.setSelected(day == selectedDay);
            button.addActionListener(e -> calendar.set(Calendar.DAY_OF_MONTH, d));
            group.add(button);
            dayGrid.add(button);
        }

        dayGrid.revalidate();
        dayGrid.repaint();
    }

    public void focusForm() {
        monthCombo.requestFocus();
    }
}
