/*
 * Tests the two choice providers of AutoCompletion: MinimalChoices keeps only the items matching a
 * prefix, while SimpleChoices lists every item and points at the first match.
 */
package com.obdelio.guiutil;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class AutoCompletionTest {
    /**
     * An item that may not be chosen, like a title row; its text starts with abc, so matching on
     * the prefix alone would pick it.
     */
    private static final class Title implements AutoCompletion.PossibleChoice {
        public boolean isPossibleChoice() {
            return false;
        }

        @Override
        public String toString() {
            return "abc (title)";
        }
    }

    @Test
    void minimalChoicesKeepOnlyPossibleItemsMatchingPrefix() {
        Object title = new Title();
        Object[] all = { title, "ab", "abc", "b" };
        AutoCompletion.MinimalChoices choices = new AutoCompletion.MinimalChoices(all);
        AutoCompletion.ChoiceList result = new AutoCompletion.ChoiceList();

        // With ab the title is dropped although its text matches, and b does not match, leaving
        // two items with the first selected.
        choices.getChoices("ab", result);
        assertArrayEquals(new Object[] { "ab", "abc" }, result.list);
        assertEquals(0, result.first);

        choices.getChoices("x", result);
        assertEquals(0, result.list.length);
        assertEquals(-1, result.first);

        // An empty prefix keeps all four items, the title included, and selects none.
        choices.getChoices("", result);
        assertEquals(4, result.list.length);
        assertEquals(-1, result.first);
    }

    @Test
    void simpleChoicesListAllAndSelectFirstMatch() {
        Object[] all = { new Title(), "a", "ab", "b" };
        AutoCompletion.SimpleChoices choices = new AutoCompletion.SimpleChoices(all);
        AutoCompletion.ChoiceList result = new AutoCompletion.ChoiceList();

        choices.getChoices("b", result);
        assertEquals(4, result.list.length);
        assertEquals(3, result.first);

        // Only the title starts with abc, and it may not be chosen, so nothing is selected while
        // the list stays whole.
        choices.getChoices("abc", result);
        assertEquals(-1, result.first);
    }
}
