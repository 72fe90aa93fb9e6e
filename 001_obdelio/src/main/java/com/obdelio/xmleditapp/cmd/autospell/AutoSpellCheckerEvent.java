/*
 * Document event that carries whether automatic spell checking is now active, with the
 * AutoSpellCheckerControl that changed it as its source.
 */
package com.obdelio.xmleditapp.cmd.autospell;

import com.obdelio.xml.doc.DocumentEvent;

public class AutoSpellCheckerEvent extends DocumentEvent
{
	private boolean active;

	public AutoSpellCheckerEvent()
	{
	}

	public AutoSpellCheckerEvent(AutoSpellCheckerControl control,
			boolean active)
	{
		initialize(control, active);
	}

	/**
	 * Sets the inherited source that getAutoSpellCheckerControl reads back.
	 */
	public void initialize(AutoSpellCheckerControl control,
			boolean active)
	{
		super.initialize(control, Type.DOCUMENT_EVENT);
		this.active = active;
	}

	public AutoSpellCheckerControl getAutoSpellCheckerControl()
	{
		return (AutoSpellCheckerControl) source;
	}

	public boolean isActive()
	{
		return active;
	}
}
