/*
 * Wraps a CharacterPane in a dialog and forwards the document view and the first displayed
 * character to it, so callers work through the dialog while the pane does the inserting. Callers
 * set the document view, open the dialog at an anchor, and close it by hiding and disposing it.
 */
package com.obdelio.xmledit.cmd.character;

import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.Tool;
import com.obdelio.guiutil.ToolPosition;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;

public class CharacterDialog extends DialogBase
    implements ToolPosition
{
    private CharacterPane characterPane;

    public CharacterDialog(Component parent, String title) {
        this(parent, title, false, new CharacterPane());
    }

    public CharacterDialog(Component parent, String title, boolean forSpecialCharacters) {
        this(parent, title, forSpecialCharacters, new CharacterPane());
    }

    /**
     * A pane with no border gets a 3 pixel empty border on each side; a border already set on a
     * passed pane is kept.
     */
    public CharacterDialog(Component parent, String title, boolean forSpecialCharacters, CharacterPane characterPane) {
        super(parent, title, true);

        this.characterPane = characterPane;

        if (characterPane.getBorder() == null) {
            characterPane.setBorder(DialogUtil.pxEmptyBorder(3, 3, 3, 3));
        }

        // Button flags handed to initialize; one more flag bit is added when the dialog is for
        // special characters.
        int buttons = 43;
        if (forSpecialCharacters) {
            buttons |= 0x40;
        }

        initialize(parent, buttons);
    }

    protected Component createForm() {
        return characterPane;
    }

    public CharacterPane getCharacterPane() {
        return characterPane;
    }

    public void setDocumentView(DocumentView docView) {
        characterPane.setDocumentView(docView);
    }

    public DocumentView getDocumentView() {
        return characterPane.getDocumentView();
    }

    public char setFirstDisplayedChar(char ch) {
        return characterPane.setFirstDisplayedChar(ch);
    }

    public char getFirstDisplayedChar() {
        return characterPane.getFirstDisplayedChar();
    }

    /**
     * Packs first so the dialog has its final size when it is placed relative to the anchor, and
     * puts focus on the pane's range combo box before the dialog is shown.
     */
    public void open(int anchor) {
        pack();
        Tool.setRelativeLocation(this, dialogAnchor, anchor);

        characterPane.getRangeComboBox().requestFocus();

        setVisible(true);
    }

    public void close() {
        setVisible(false);
        dispose();
    }
}
