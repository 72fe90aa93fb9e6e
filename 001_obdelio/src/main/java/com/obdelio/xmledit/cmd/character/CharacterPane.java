/*
 * Inserts a character into the current document when it is clicked in the pane's character table,
 * by registering the pane as a listener on its own table events.
 */
package com.obdelio.xmledit.cmd.character;

import java.awt.event.InputEvent;

import com.obdelio.util.XMLText;

public class CharacterPane extends CharacterChooser
    implements CharacterTableListener
{
    public CharacterPane() {
        super();

        addCharacterTableListener(this);
    }

    public void characterSelected(CharacterTableEvent evt) {
        if (docView == null) {
            return;
        }
        // Only a plain left click counts, since an extra modifier or another button makes the
        // modifiers differ from BUTTON1_MASK; characters not allowed in XML are dropped before the
        // insert command runs.
        if (evt.modifiers != InputEvent.BUTTON1_MASK) {
            return;
        }

        char ch = evt.character;
        if (!XMLText.isXMLChar(ch)) {
            return;
        }

        // Insert or overwrite.
        docView.executeCommandByName("insertOrOverwriteString",
                                     Character.toString(ch), -1, -1);
    }
}
