/*
 * Shows the diagnostics of the active opened document in a pane hosted by the application. initApp
 * stores the app and id, and it must run before the notification callbacks, because they read
 * this.app. activeEditorChanged switches to the active document view and then reloads the
 * diagnostics. validityStateChanged takes the diagnostics from the active document, and when no
 * document is open it passes null and disables the HTML view. The other callbacks do nothing with
 * their events.
 */
package com.obdelio.xmleditapp.desktop.file;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xmledit.cmd.validate.DiagnosticsPane;
import com.obdelio.xmleditapp.desktop.App;
import com.obdelio.xmleditapp.desktop.AppPane;
import com.obdelio.xmleditapp.desktop.OpenedDocument;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.border.Border;

public final class CheckValidityPane extends DiagnosticsPane
		implements AppPane {
	private String label;
	private Icon icon;
	private String helpId;

	private App app;
	private String id;

	public CheckValidityPane() {
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getLabel() {
		return this.label;
	}

	public void setIcon(Icon icon) {
		this.icon = icon;
	}

	public Icon getIcon() {
		return this.icon;
	}

	public void setHelpId(String helpId) {
		this.helpId = helpId;
	}

	public String getHelpId() {
		return this.helpId;
	}

	public void initApp(App app, String id) {
		this.app = app;
		this.id = id;

		// Add an empty border around this pane, outside any existing border.

		Border border = this.getBorder();
		// With no existing border the padding is set directly; otherwise the padding becomes the
		// outer part of a compound border around the existing one.
		if (border == null) {
			setBorder(DialogUtil.pxEmptyBorder(2, 2, 2, 2));
		} else {
			setBorder(BorderFactory.createCompoundBorder(
					DialogUtil.pxEmptyBorder(2, 2, 2, 2), border));
		}
	}

	public App getApp() {
		return this.app;
	}

	public String getId() {
		return this.id;
	}

	public void applyPreferences() {
	}

	public void flushPreferences() {
	}

	public void activeEditorChanged() {
		// The view is set first, so the diagnostics loaded next belong to the newly active
		// document.
		setDocumentView(this.app.getActiveDocumentView());
		validityStateChanged();
	}

	public void validityStateChanged() {
		OpenedDocument active = this.app.getActiveOpenedDocument();
		Diagnostic[] diagnostics;
		boolean enabled;

		if (active == null) {
			enabled = false;
			diagnostics = null;
		} else {
			enabled = true;
			diagnostics = active.getDiagnostics();
		}

		setDiagnostics(diagnostics);
		this.htmlPane.setEnabled(enabled);
	}

	public void namespacePrefixesChanged() {
	}

	public void saveStateChanged() {
	}

	public void undoStateChanged() {
	}

	public void editingContextChanged() {
	}

	public boolean isEditingContextSensitive() {
		return false;
	}

	public void destroyApp() {
	}
}
