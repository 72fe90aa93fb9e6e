package com.obdelio.xmledit.cmd.edit;

import java.util.EventObject;

/**
 * Sent by a FieldChooser when the user has chosen a field, or has canceled (choice is then null).
 */
public class FieldChooserEvent extends EventObject {
    public final FieldChoice choice;

    public FieldChooserEvent(FieldChooser source, FieldChoice choice) {
        super(source);
        this.choice = choice;
    }

    public FieldChooser getFieldChooser() {
        return (FieldChooser) source;
    }
}
