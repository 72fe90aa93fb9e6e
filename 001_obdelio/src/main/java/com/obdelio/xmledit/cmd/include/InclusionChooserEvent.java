package com.obdelio.xmledit.cmd.include;

import java.util.EventObject;

/**
 * Sent by an InclusionChooser when the user has chosen an inclusion, or has canceled (choice is
 * then null).
 */
public class InclusionChooserEvent extends EventObject {
    public final InclusionChoice choice;

    public InclusionChooserEvent(InclusionChooser source, InclusionChoice choice) {
	super(source);
	this.choice = choice;
    }

    public InclusionChooser getInclusionChooser() {
	return (InclusionChooser) source;
    }
}
