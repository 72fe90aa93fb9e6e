package com.obdelio.xmledit.cmd.namespace;

import java.util.EventListener;

/**
 * Notified each time the edits of a PrefixPreferencesEditor are applied or discarded.
 */
public interface PrefixPreferencesEditorListener extends EventListener {
    public void prefixPreferencesEdited(PrefixPreferencesEditorEvent event);
}
