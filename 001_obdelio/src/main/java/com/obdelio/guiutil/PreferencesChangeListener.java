package com.obdelio.guiutil;

import java.util.EventListener;

/**
 * Notified when the user has changed preferences using a
 * {@link PreferencesEditor}.
 */
public interface PreferencesChangeListener extends EventListener {
    void preferencesChange(PreferencesChangeEvent event);
}
