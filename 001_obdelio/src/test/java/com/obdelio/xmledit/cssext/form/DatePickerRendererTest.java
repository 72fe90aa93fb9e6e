/*
 * Tests that a parameter list with a number where a parameter name belongs does not stop
 * DatePickerRenderer.setParameters from applying the valid columns pair before it.
 */
package com.obdelio.xmledit.cssext.form;

import com.obdelio.xmledit.stylesheet.StyleValue;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DatePickerRendererTest {
    @Test
    void parametersAfterAnInvalidNameStillGetTheDefaults() {
        DatePickerRenderer renderer = new DatePickerRenderer(DatePickerType.DATE);
        // The list reads as name-value pairs: columns 12, then the number 1 in a name slot, then
        // the string "pattern".
        renderer.setParameters(new StyleValue[] {
                StyleValue.createIdentifier("columns"), StyleValue.createNumber(12),
                StyleValue.createNumber(1), StyleValue.createString("pattern")
            }, null, null, null, null);

        assertEquals(12, renderer.getColumns());
    }
}
