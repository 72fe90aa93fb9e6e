package com.obdelio.xmleditapp.desktop.file;

import com.obdelio.util.Preferences;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmleditapp.desktop.AppPart;
import com.obdelio.xmleditapp.desktop.AppPartBase;
import com.obdelio.xmleditapp.desktop.OpenedDocument;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Auto-saves documents on a one-second repeating timer. The timer runs only while auto-saving is
 * enabled and an editor is active.
 */
public final class AutoSavePart extends AppPartBase implements ActionListener {
	private AutoSavingEvent autoSavingEvent = new AutoSavingEvent();

	private int autoSaveInterval;
	private int autoSaveTimeoutMillis;

	private javax.swing.Timer timer;

	// Property to store the value of
	// OpenedDocument.getModificationCount() right after the last
	// successfull save, an Integer.

	private static final String MODIFICATION_COUNT_AFTER_LAST_SAVE = "MODIFICATION_COUNT_AFTER_LAST_SAVE";

	// Property set after a failed auto-save. While present, auto-saving this
	// OpenedDocument is skipped. When it is TRUE, a warning is shown once on
	// the next try and the property is set to FALSE.

	private static final String AUTO_SAVE_DISABLED = "AUTO_SAVE_DISABLED";

	public AutoSavePart() {
	}

	// -----------------------------------------------------------------------
	// AppPart
	// -----------------------------------------------------------------------

	public void applyPreferences() {
		Preferences prefs = this.app.getPreferences();

		// Positive values express the min. number of modifs between automatic
		// saves. Other values disable auto-saving.

		this.autoSaveInterval = prefs.getInt("autoSaveInterval", -1000000, 1000000,
				-300);
		// Read in seconds, clamped to 10..86400, default 30. It is then converted to milliseconds,
		// so 30 becomes 30000.
		this.autoSaveTimeoutMillis = prefs.getInt("autoSaveTimeout", 10, 24 * 3600, 30);
		this.autoSaveTimeoutMillis = 1000 * this.autoSaveTimeoutMillis;

		activeEditorChanged();
	}

	public void activeEditorChanged() {
		// The timer is created once and kept. It is stopped and dropped when auto-saving is off or
		// no editor is active.
		if (this.autoSaveInterval > 0 && this.app.getActiveEditor() != null) {
			if (this.timer == null) {
				this.timer = new javax.swing.Timer(1000, this);
				this.timer.setRepeats(true);
				this.timer.setCoalesce(true);

				// The timer is not running yet !
				this.timer.start();
			}
		} else {
			if (this.timer != null) {
				this.timer.stop();
				this.timer = null;
			}
		}
	}

	/**
	 * Auto-saves the opened documents which need it.
	 *
	 * @param e "java.awt.event.ActionEvent[timer]".
	 */
	public void actionPerformed(ActionEvent e) {
		boolean restoreActiveDocument = false;

		for (OpenedDocument openedDoc : this.app.getOpenedDocuments()) {
			if (openedDoc.isSaveNeeded() && !openedDoc.isSaveAsNeeded()) {
				Document doc = openedDoc.getDocument();
				// The one shared event is reset for each document, so a skip requested for one
				// document does not carry over to the next.
				this.autoSavingEvent.initialize(this, doc);
				doc.notifyDocumentListeners(autoSavingEvent);

				if (!this.autoSavingEvent.skipAutoSave) {
					int currentModifCount = openedDoc.getModificationCount();

					// A document with a modification count of 0 is never auto-saved.
					if (currentModifCount > 0) {
						boolean doSave = false;

						Integer modifCountAfterLastSave = (Integer) openedDoc
								.getProperty(MODIFICATION_COUNT_AFTER_LAST_SAVE);
						int modifCountAfterLastSaveValue;
						// With no recorded baseline, the count starts from 0. With interval 300,
						// 350 modifications triggers a save.
						if (modifCountAfterLastSave == null) {
							modifCountAfterLastSaveValue = 0;
						} else {
							modifCountAfterLastSaveValue = modifCountAfterLastSave
									.intValue();
						}

						if (currentModifCount
								- modifCountAfterLastSaveValue >= this.autoSaveInterval) {
							doSave = true;
						} else {
							// Otherwise save once lastModified() is at least autoSaveTimeoutMillis
							// in the past.
							long mtime = openedDoc.lastModified();
							if (System.currentTimeMillis() - mtime >= this.autoSaveTimeoutMillis) {
								doSave = true;
							}
						}

						if (doSave) {
							String label = openedDoc.getShortLabel();
							Boolean autoSaveDisabled = (Boolean) openedDoc
									.getProperty(AUTO_SAVE_DISABLED);

							if (autoSaveDisabled == null) {
								this.app.showStatus(Msg.msg("autoSavingDocument", label),
										false);

								// The saving() hook must accept before save(false). If either
								// fails, auto-save is disabled for this document until it is saved
								// again.
								if (openedDoc.saving() && openedDoc.save(false)) {
									this.app.showStatus(Msg.msg("documentAutoSaved", label),
											true);

									if (openedDoc != this.app.getActiveOpenedDocument()) {
										restoreActiveDocument = true;
									}
								} else {
									openedDoc.putProperty(AUTO_SAVE_DISABLED, Boolean.TRUE);
									this.app.showStatus("", true);
								}
							} else if (autoSaveDisabled == Boolean.TRUE) {
								openedDoc.putProperty(AUTO_SAVE_DISABLED, Boolean.FALSE);
								this.app.showWarning(Msg.msg("cannotAutoSaveDocument", label));
							}
						}
					}
				}
			}
		}

		if (restoreActiveDocument) {
			// A document other than the active one was saved: let all parts
			// know that the save state changed.
			for (AppPart part : this.app.getParts()) {
				part.saveStateChanged();
			}
		}
	}

	/**
	 * Records each saved document's modification count as the baseline for the interval test, and
	 * re-enables auto-saving it.
	 */
	public void saveStateChanged() {
		for (OpenedDocument openedDoc : this.app.getOpenedDocuments()) {
			if (!openedDoc.isSaveNeeded()) {
				openedDoc.putProperty(MODIFICATION_COUNT_AFTER_LAST_SAVE,
						openedDoc.getModificationCount());

				// Not that this will have any side-effect since
				// AUTO_SAVE_DISABLED is only considered if
				// OpenedDocument.isSaveNeeded() is true. But removeProperty()
				// anyway to go back to a clean state.

				openedDoc.removeProperty(AUTO_SAVE_DISABLED);
			}
		}
	}
}
