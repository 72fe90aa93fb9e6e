/*
 * Turns automatic spell checking on or off for a document and opens its popup menu. The
 * AutoSpellChecker is kept as a document property, and its presence is the on state. prepare
 * enables each parameter only when it would change something. doExecute applies the change through
 * setActive and, when the state changed, notifies the document listeners with a reused
 * AutoSpellCheckerEvent.
 */
package com.obdelio.xmleditapp.cmd.autospell;

import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;

public class AutoSpellCheckerControl extends CommandBase
{
	/**
	 * Created once per command and re-initialized before every notification, so the same object is
	 * sent each time.
	 */
	private AutoSpellCheckerEvent event;

	public AutoSpellCheckerControl()
	{
		super(false, false);
		event = new AutoSpellCheckerEvent();
	}

	/**
	 * With the checker off, for example, "on" is enabled and "off" is not; "toggle" and "isOn" are
	 * always enabled; any other parameter, or a view with no document, disables the command.
	 */
	@Override
	public boolean prepare(DocumentView docView, String pm, int dx, int dy)
	{
		Document doc = docView.getDocument();
		if (doc == null) {
			return false;
		}

		// enabled only if:
		if ("popupMenu".equals(pm)) {
			AutoSpellChecker checker = getAutoSpellChecker(doc);
			return checker != null && checker.canPopupMenu(docView, dx, dy);
		} else if ("on".equals(pm)) {
			return getAutoSpellChecker(doc) == null;
		} else if ("off".equals(pm)) {
			return getAutoSpellChecker(doc) != null;
		} else if ("toggle".equals(pm) || "isOn".equals(pm)) {
			return true;
		}

		return false;
	}

	private static final AutoSpellChecker getAutoSpellChecker(Document doc)
	{
		return (AutoSpellChecker) doc.getProperty(Constants.AUTO_SPELL_CHECKER_PROPERTY);
	}

	@Override
	public CommandResult doExecute(DocumentView docView, String pm, int dx, int dy)
	{
		if (docView.getDialogParent() == null) {
			return CommandResult.STOPPED;
		}

		Document doc = docView.getDocument();
		if ("popupMenu".equals(pm)) {
			AutoSpellChecker checker = getAutoSpellChecker(doc);
			// Relies on prepare having found a checker for "popupMenu"; it is not checked for null
			// here.
			checker.popupMenu(docView, dx, dy);
			return CommandResult.DONE;
		}
		
		boolean isOn = isActive(doc);
		boolean onOffChanged = false;
		CommandResult result;

		if ("toggle".equals(pm)) {
			isOn = !isOn;
			setActive(doc, isOn);
			onOffChanged = true;
		} else if ("on".equals(pm)) {
			if (!isOn) {
				isOn = true;
				setActive(doc, isOn);
				onOffChanged = true;
			}
		} else if ("off".equals(pm)) {
			if (isOn) {
				isOn = false;
				setActive(doc, isOn);
				onOffChanged = true;
			}
		}

		if (onOffChanged) {
			event.initialize(this, isOn);
			doc.notifyDocumentListeners(event);
		}

		// Every parameter other than "popupMenu", including "isOn", ends here, reporting the
		// resulting state as a Boolean.
		result = CommandResult.done(isOn ? Boolean.TRUE : Boolean.FALSE);
		return result;
	}

	/**
	 * Returns true only when the state actually changed; turning off detaches the checker from the
	 * document before removing the property.
	 */
	public static final boolean setActive(Document doc, boolean active)
	{
		AutoSpellChecker checker = getAutoSpellChecker(doc);

		if (active) {
			if (checker != null) {
				// already active.
				return false;
			}

			checker = new AutoSpellChecker();
			checker.setDocument(doc);
			doc.putProperty(Constants.AUTO_SPELL_CHECKER_PROPERTY,
					checker);
			return true;

		} else {
			if (checker == null) {
				return false;
			}

			checker.setDocument(null);
			doc.removeProperty(Constants.AUTO_SPELL_CHECKER_PROPERTY);
			return true;
		}
	}

	public static final boolean isActive(Document doc)
	{
		return (getAutoSpellChecker(doc) != null);
	}
}
