/*
 * Tests how DialogUtil splits a label whose underscore marks the mnemonic into its text, mnemonic
 * and index, and how it escapes text for HTML.
 */
package com.obdelio.guiutil;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DialogUtilTest {
    @Test
    void splitsLabelAndMnemonic() {
        assertEquals("Save As...", DialogUtil.buttonLabel("Save _As..."));
        assertEquals('A', DialogUtil.buttonMnemonic("Save _As..."));
        // Index 5 is where A sits once the underscore is removed from the label.
        assertEquals(5, DialogUtil.buttonMnemonicIndex("Save _As..."));

        assertEquals("Close", DialogUtil.buttonLabel("Close"));
        assertEquals('\0', DialogUtil.buttonMnemonic("Close"));
        // A trailing underscore marks no character, so the index is -1.
        assertEquals(-1, DialogUtil.buttonMnemonicIndex("Close_"));

        // Dialog titles also drop the mnemonic mark and a trailing ellipsis or colon.
        assertEquals("Change Font", DialogUtil.dialogTitle("Change _Font..."));
        assertEquals("Find", DialogUtil.dialogTitle("_Find:"));
    }

    @Test
    void convertsMultiLineTextToEscapedHTML() {
        assertEquals("<html>a &lt;b&gt; &amp; c<br>d",
                     DialogUtil.multiLineToHTML("a <b> & c\r\nd"));
        assertEquals("one line", DialogUtil.multiLineTooltip("one line"));
    }
}
