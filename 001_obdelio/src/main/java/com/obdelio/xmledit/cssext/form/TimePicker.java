package com.obdelio.xmledit.cssext.form;

/**
 * An implementation of the time-picker.
 */
public final class TimePicker
    extends DatePickerBase
{
    public TimePicker()
    {
        // The picker type is always TIME, and the final class allows no other.
        super(DatePickerType.TIME);
    }
}
