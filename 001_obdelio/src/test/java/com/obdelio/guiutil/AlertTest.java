/*
 * Checks that Alert.checkMessage wraps text at the given width and keeps at most the given number
 * of lines, replacing the rest with an ellipsis line.
 */
package com.obdelio.guiutil;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class AlertTest {
    @Test
    void wrapsAndTruncatesLongMessages() {
        assertEquals("aaa bbb\nccc", Alert.checkMessage("aaa bbb ccc", 8, 5));
        assertEquals("abcd\nef", Alert.checkMessage("abcdef", 4, 5));
        assertEquals("1\n2\n...", Alert.checkMessage("1\n2\n3\n4", 10, 2));
    }
}
