/*
 * Form control factory for the combined date-and-time picker; it only fixes the picker kind passed
 * to DatePickerBase.
 */
package com.obdelio.xmledit.cssext.form;

public final class DateTimePicker extends DatePickerBase {
    // ------------------------------------------------------------------------
    // <Constructor>
    // ------------------------------------------------------------------------

    public DateTimePicker() {
        super(DatePickerType.DATE_TIME);
    }
}
