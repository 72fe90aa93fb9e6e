/*
 * Tests that a SpinnerRenderer for int data with min -10 and max -5 starts its spinner at -5, its
 * maximum, when the whole range lies below zero.
 */
package com.obdelio.xmledit.cssext.form;

import com.obdelio.xmledit.stylesheet.StyleValue;

import javax.swing.JSpinner;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SpinnerRendererTest {
    @Test
    void aRangeBelowZeroStartsAtItsMaximum() {
        SpinnerRenderer renderer = new SpinnerRenderer();
        renderer.setParameters(new StyleValue[] {
                StyleValue.createIdentifier("data-type"), StyleValue.createString("int"),
                StyleValue.createIdentifier("min"), StyleValue.createNumber(-10),
                StyleValue.createIdentifier("max"), StyleValue.createNumber(-5)
            }, null, null, null, null);

        JSpinner spinner = (JSpinner) renderer.getTemplate();
        // The boxed -5 is an Integer, so the spinner value must also be an Integer for the objects
        // to be equal.
        assertEquals(-5, spinner.getValue());
    }
}
