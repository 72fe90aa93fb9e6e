package com.obdelio.xmledit.cmd.edit;

import java.util.EventListener;

/**
 * Notified each time the user of a FieldChooser chooses a field or cancels.
 */
public interface FieldChooserListener extends EventListener {
    public void fieldSelected(FieldChooserEvent event);
}
