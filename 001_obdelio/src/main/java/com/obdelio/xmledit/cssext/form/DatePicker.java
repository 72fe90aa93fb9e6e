/*
 * Date picker control fixed to the DATE picker type.
 */
package com.obdelio.xmledit.cssext.form;

public final class DatePicker extends DatePickerBase {
    public DatePicker() {
        super(DatePickerType.DATE);
    }   
}
