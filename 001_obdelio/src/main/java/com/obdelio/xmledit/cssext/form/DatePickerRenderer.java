/*
 * Renders the date, time and date-time picker form fields as a text field with an icon button that
 * opens a picker dialog. setParameters first lets the base class read columns, then reads format,
 * pattern and the locale parts from the style parameters. It then builds a DatePickerHelper, which
 * later supplies the column width, turns the text into a Calendar for the dialog and formats the
 * chosen value. Pressing the button parses the current text and shows the dialog for the picker
 * kind; unless the dialog returns false, it writes the new text and commits it.
 */
package com.obdelio.xmledit.cssext.form;

import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.SetDateDialog;
import com.obdelio.guiutil.SetDateTimeDialog;
import com.obdelio.guiutil.SetTimeDialog;
import com.obdelio.util.ObjectUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Date;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * equals and hashCode cover every parameter read in setParameters, so renderers with the same
 * settings compare equal.
 */
public final class DatePickerRenderer extends EnhancedFieldRenderer {
    // ------------------------------------------------------------------------
    // <DatePickerRenderer>
    // ------------------------------------------------------------------------

    public DatePickerRenderer(DatePickerType pick) {
        // All three picker kinds pass the name "date-picker"; pick is what tells them apart.
        super("date-picker");
        this.pick = pick;
    }

    public void setParameters(StyleValue[] parameters,
                              Style style,
                              StyledViewFactory sviewFactory,
                              Element context,
                              Name name) {
        super.setParameters(parameters, style, sviewFactory, context, name);

        // Reset so that a missing "format" parameter falls back to the default below instead of
        // keeping an earlier value.
        format = null;

        // Ignore the last parameter if the number of parameters is odd.

        for (int i = 0, n = parameters.length/2*2; i < n; i += 2) {
            // Parameters come as name/value pairs. The loop stops at the first name that is not an
            // identifier and ignores unknown names.
            StyleValue sname = parameters[i];

            if (sname.type != StyleValue.Type.IDENTIFIER) {
                break;
            }

            String nm = sname.string;
            StyleValue value = parameters[i+1];

            // If DatePickerFormat.fromString yields null, the default below applies.
            if ("format".equals(nm)) {
                format = DatePickerFormat.fromString(
                    value.stringValue(context));
            } else if ("pattern".equals(nm)) {
                pattern = value.stringValue(context);
            } else if ("language".equals(nm)) {
                language = value.stringValue(context);
            } else if ("country".equals(nm)) {
                country = value.stringValue(context);
            } else if ("variant".equals(nm)) {
                variant = value.stringValue(context);
            }
        }

        if (format == null) {
            format = DatePickerFormat.STANDARD_OMIT_TIME_ZONE;
        }

        // columns is the base class value, which is -1 when no "columns" parameter was given, so
        // the helper computes a width. The time zone is null, so the default zone is used.
        helper = new DatePickerHelper(pick, format, pattern,
            FormUtil.getLocale(language, country, variant), null, columns);
    }

    // ------------------------------------------------------------------------
    // Object methods
    // ------------------------------------------------------------------------

    public int hashCode() {
        // Requires setParameters to have run, because format is dereferenced. Null strings are
        // skipped and contribute nothing to the hash.
        int hash = super.hashCode() ^ pick.hashCode() ^ format.hashCode();
        if (pattern != null) {
            hash ^= pattern.hashCode();
        }
        if (language != null) {
            hash ^= language.hashCode();
        }
        if (country != null) {
            hash ^= country.hashCode();
        }
        if (variant != null) {
            hash ^= variant.hashCode();
        }

        return hash;
    }

    public boolean equals(Object obj) {
        if (obj != null && obj instanceof DatePickerRenderer) {
            return sameDatePickerRenderer((DatePickerRenderer) obj);
        }

        return false;
    }

    /**
     * Compares the same fields that hashCode mixes, which keeps equals and hashCode consistent.
     * pick and format are enums, so identity comparison is exact.
     */
    protected boolean sameDatePickerRenderer(DatePickerRenderer other) {
        if (!sameEnhancedFieldRenderer(other)) {
            return false;
        }

        return
            (pick == other.pick) &&
            (format == other.format) &&
            ObjectUtil.equals(pattern, other.pattern) &&
            ObjectUtil.equals(language, other.language) &&
            ObjectUtil.equals(country, other.country) &&
            ObjectUtil.equals(variant, other.variant);
    }

    // ------------------------------------------------------------------------
    // <EnhancedFieldRenderer>
    // ------------------------------------------------------------------------

    protected int getColumns() {
        // Uses the helper's resolved width instead of the base default of 20, so the text field
        // fits the chosen format.
        return helper.columns;
    }

    // ------------------------------------------------------------------------
    // <ValueEditorRenderer>
    // ------------------------------------------------------------------------

    private static IconResource dateTimeIcon =  null;

    /**
     * Each icon is loaded on first use and then shared by all instances of this class.
     */
    private static IconResource dateIcon =  null;

    private static IconResource timeIcon =  null;

    /**
     * Returns the icon that matches pick; TIME is the fallback for any other value.
     */
    protected Icon getButtonIcon() {
        switch (pick) {
        case DATE_TIME:
            if (dateTimeIcon == null) {
                dateTimeIcon = new IconResource(DatePickerRenderer.class, "dateTime.png");
            }
            return dateTimeIcon;

        case DATE:
            if (dateIcon == null) {
                dateIcon = new IconResource(DatePickerRenderer.class, "date.png");
            }
            return dateIcon;

        default:
            // TIME

            if (timeIcon == null) {
                timeIcon = new IconResource(DatePickerRenderer.class, "time.png");
            }
            return timeIcon;
        }
    }

    protected void activateButton(final ValueEditorVP editor, 
                                  final JPanel panel, 
                                  final JTextField textField,
                                  final JButton button) {
        // For each picker kind, the tooltip uses the same message key as the dialog title.
        String toolTip;
        switch (pick) {
        case DATE_TIME:
            toolTip = Msg.msg("DPR.selectDateTime");
            break;

        case DATE:
            toolTip = Msg.msg("DPR.selectDate");
            break;

        default:
            // TIME

            toolTip = Msg.msg("DPR.selectTime");
            break;
        }

        button.setToolTipText(toolTip);

        button.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Setting the text fires the field's document listener, which marks a commit
                    // as needed; commit then writes the value at once.
                    String newValue = selectDateTime(textField);
                    if (newValue != null) {
                        textField.setText(newValue);
                        commit(editor, panel, true);
                    }
                }
            }
        );
    }

    /**
     * Returns the formatted choice, or null when the dialog returns false, in which case the field
     * is left unchanged.
     */
    private String selectDateTime(JTextField textField) {
        // Trimmed so that leading or trailing spaces do not make otherwise valid text fail to
        // parse.
        String oldValue = textField.getText().trim();

        Date date = helper.parse(oldValue);
        // An empty or unparseable field gives a null date, so the dialog opens at the current
        // time.
        Calendar cal = helper.getCalendar(date);

        switch (pick) {
        case DATE_TIME:
            SetDateTimeDialog dlg1 = new SetDateTimeDialog(
                textField, Msg.msg("DPR.selectDateTime"), helper.locale);

            // This Calendar object, after the dialog has used it, is the one formatted at the end.
            if (!dlg1.setDateTime(cal))
                return null;
            break;

        case DATE:
            SetDateDialog dlg2 = new SetDateDialog(
                textField, Msg.msg("DPR.selectDate"), helper.locale);

            if (!dlg2.setDate(cal))
                return null;
            break;

        // The time dialog is not given a locale.
        default:
            // TIME

            SetTimeDialog dlg3 = new SetTimeDialog(
                textField, Msg.msg("DPR.selectTime"));

            if (!dlg3.setTime(cal))
                return null;
            break;
        }

        // For DATE_TIME and TIME, formatting also clears the Calendar's milliseconds.
        return helper.format(cal);
    }

    // ------------------------------------------------------------------------
    // Variables
    // ------------------------------------------------------------------------

    private final DatePickerType pick;
    /**
     * Falls back to STANDARD_OMIT_TIME_ZONE when the style gives no format.
     */
    private DatePickerFormat format;
    /**
     * The helper uses this only when format is PATTERN.
     */
    private String pattern;
    /**
     * These three locale parts go to FormUtil.getLocale; when null, they contribute nothing to
     * hashCode.
     */
    private String language;
    private String country;
    private String variant;
    /**
     * Rebuilt on each setParameters call, and used for the column width, parsing and formatting.
     */
    private DatePickerHelper helper;
}
