/*
 * Tests how RadioButtonsRenderer turns a value into checked buttons over the items a, b and c and
 * back. setValue reports whether every token of the value names an item; getValue reads the
 * checked buttons. In single mode a value names one item; in multiple mode it lists items split on
 * whitespace, or on the separator once one is set.
 */
package com.obdelio.xmledit.cssext.form;

import java.awt.Component;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class RadioButtonsRendererTest {
    private static RadioButtonsRenderer renderer(boolean multiple) {
        RadioButtonsRenderer renderer = new RadioButtonsRenderer();
        // The items and mode are set on fields directly, before getTemplate builds the buttons
        // from them.
        renderer.items = new ListItem[] {
            new ListItem("a"), new ListItem("b"), new ListItem("c")
        };
        renderer.multiple = multiple;
        return renderer;
    }

    @Test
    void singleSelectionChecksTheMatchingButton() {
        RadioButtonsRenderer renderer = renderer(false);
        Component buttons = renderer.getTemplate();

        assertTrue(renderer.setValue(null, buttons, "b"));
        assertEquals("b", renderer.getValue(null, buttons));

        assertFalse(renderer.setValue(null, buttons, "z"));
        // An unknown value leaves no button checked, and in single mode getValue then gives null.
        assertNull(renderer.getValue(null, buttons));
    }

    @Test
    void multipleSelectionJoinsCheckedValuesInItemOrder() {
        RadioButtonsRenderer renderer = renderer(true);
        Component buttons = renderer.getTemplate();

        assertTrue(renderer.setValue(null, buttons, " c  a "));
        // The result follows item order, a before c, not the order given, and the extra spaces are
        // dropped.
        assertEquals("a c", renderer.getValue(null, buttons));

        renderer.separator = ',';
        assertTrue(renderer.setValue(null, buttons, "b,c"));
        assertEquals("b,c", renderer.getValue(null, buttons));

        // An unknown token checks nothing.
        assertFalse(renderer.setValue(null, buttons, "a,z"));
        // In multiple mode no checked button reads back as the empty string, not null, and the
        // known a in "a,z" is not left checked either.
        assertEquals("", renderer.getValue(null, buttons));
    }
}
