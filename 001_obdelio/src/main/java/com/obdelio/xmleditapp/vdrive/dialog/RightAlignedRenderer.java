package com.obdelio.xmleditapp.vdrive.dialog;

import javax.swing.DefaultListCellRenderer;
import javax.swing.SwingConstants;

/**
 * Renders list items aligned to the right, so that the end of a long path stays visible.
 */
public class RightAlignedRenderer extends DefaultListCellRenderer {
    public RightAlignedRenderer() {
        setHorizontalAlignment(SwingConstants.RIGHT);
    }
}
