/*
 * Edits the hour, minute and second of a shared Calendar through three spinners and a now button.
 * Each spinner writes its field straight into the calendar. updateFields copies the calendar back
 * into the spinners under the updating flag, so loading does not write back.
 */
package com.obdelio.guiutil;

import java.awt.FlowLayout;
import java.util.Calendar;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Edits the time (hours, minutes, seconds) of a calendar. The calendar is
 * updated as the user changes the fields.
 */
public class SetTimePane extends JPanel {
    protected final Calendar calendar;

    private final JSpinner hourSpinner;
    private final JSpinner minuteSpinner;
    private final JSpinner secondSpinner;
    private boolean updating;

    public SetTimePane(Calendar calendar) {
        super(new FlowLayout(FlowLayout.LEFT));
        this.calendar = calendar;

        // Hours use the 24-hour field, so their range is 0 to 23; minutes and seconds run from 0
        // to 59.
        hourSpinner = createSpinner(23, Calendar.HOUR_OF_DAY);
        minuteSpinner = createSpinner(59, Calendar.MINUTE);
        secondSpinner = createSpinner(59, Calendar.SECOND);

        add(hourSpinner);
        add(new JLabel(":"));
        add(minuteSpinner);
        add(new JLabel(":"));
        add(secondSpinner);

        JButton nowButton = new JButton(DialogUtil.buttonLabel(Msg.msg("STP.now")));
        DialogUtil.setMnemonic(nowButton, Msg.msg("STP.now"));
        nowButton.addActionListener(e -> {
            now();
            updateFields();
        });
        add(nowButton);

        updateFields();
    }

    private JSpinner createSpinner(int max, int field) {
        JSpinner spinner = new JSpinner(new SpinnerNumberModel(0, 0, max, 1));
        // The "00" pattern pads single digits, so 5 minutes shows as 05.
        spinner.setEditor(new JSpinner.NumberEditor(spinner, "00"));
        spinner.addChangeListener(e -> {
            if (!updating) {
                calendar.set(field, (Integer) spinner.getValue());
            }
        });
        return spinner;
    }

    /** Sets the time of the calendar to the current time. */
    protected void now() {
        // Copies only the time of day, in the calendar's own time zone, so the date is kept.
        Calendar now = Calendar.getInstance(calendar.getTimeZone());
        calendar.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, now.get(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, now.get(Calendar.SECOND));
    }

    /** Updates the fields from the calendar. */
    public void updateFields() {
        // Setting the spinners fires their change listeners; while the flag is set, those
        // listeners leave the calendar alone.
        updating = true;
        hourSpinner.setValue(calendar.get(Calendar.HOUR_OF_DAY));
        minuteSpinner.setValue(calendar.get(Calendar.MINUTE));
        secondSpinner.setValue(calendar.get(Calendar.SECOND));
        updating = false;
    }

    /**
     * Focus goes to the text field inside the hour spinner's editor; NumberEditor provides it
     * through DefaultEditor, which makes the cast hold.
     */
    public void focusForm() {
        ((JSpinner.DefaultEditor) hourSpinner.getEditor()).getTextField().
            requestFocus();
    }
}
