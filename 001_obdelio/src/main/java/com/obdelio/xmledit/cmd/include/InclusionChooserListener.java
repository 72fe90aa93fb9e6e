package com.obdelio.xmledit.cmd.include;

import java.util.EventListener;

/**
 * Notified each time the user of an InclusionChooser chooses an inclusion or cancels.
 */
public interface InclusionChooserListener extends EventListener {
    public void inclusionSelected(InclusionChooserEvent event);
}
