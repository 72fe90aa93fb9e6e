package com.obdelio.xmledit.cmd.namespace;

import java.util.EventObject;

/**
 * Sent by a PrefixPreferencesEditor when its edits have been applied to the edited
 * PrefixPreferences (CHANGED) or discarded (CANCELED).
 */
public class PrefixPreferencesEditorEvent extends EventObject {
    public enum Type {
	CANCELED, CHANGED
    }

    public final Type type;

    public PrefixPreferencesEditorEvent(PrefixPreferencesEditor source, Type type) {
	super(source);
	this.type = type;
    }

    public PrefixPreferencesEditor getPrefixPreferencesEditor() {
	return (PrefixPreferencesEditor) source;
    }
}
