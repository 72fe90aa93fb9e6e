/*
 * Shows the pane of a SearchReplace command in a dialog. createForm hands back the command's
 * searchReplacePane, so the command must build the pane before the dialog. open sizes and places
 * the dialog before showing it. close finishes the pane and clears the command's link to this
 * dialog.
 */
package com.obdelio.xmledit.cmd.xsearch;

import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.Tool;
import com.obdelio.guiutil.ToolPosition;

import java.awt.Component;

/**
 * Search And Replace dialog.
 */
public final class SearchReplaceDialog extends DialogBase
                                        implements ToolPosition {
    /// Fields ///

    private final SearchReplace ownerCmd;

    /// Methods ///

    public SearchReplaceDialog(Component parent, String title,
                               boolean withAlwaysButton,
                               SearchReplace cmd) {
        super(parent, title, false);

        ownerCmd = cmd;
        
        int buttons = 34;
        if (withAlwaysButton) {
            buttons |= 0x40;
        }
        initialize(parent, buttons);
    }
    
    protected Component createForm() {
        return ownerCmd.searchReplacePane;
    }

    public void open(int position) {
        getRootPane().setDefaultButton(ownerCmd.searchReplacePane.findButton);

        // Packing first gives the dialog its final size, which the relative placement then uses.
        pack();
        Tool.setRelativeLocation(this, dialogAnchor, position);
        
        ownerCmd.searchReplacePane.searchNameToggle.requestFocus();
        setVisible(true);
        toFront();
    }

    public void close() {
        ownerCmd.searchReplacePane.finish();
        // With this reference cleared, the command's next dialog request builds a new dialog, as
        // the command asserts after calling close.
        ownerCmd.searchReplaceDialog = null;

        setVisible(false);
        dispose();
    }
}
