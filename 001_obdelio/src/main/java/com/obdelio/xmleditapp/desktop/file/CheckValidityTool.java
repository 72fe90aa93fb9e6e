/*
 * A toolbar button that runs the check-validity action and shows the active document's diagnostic
 * severity as its icon and tooltip. initApp binds the button to the action, loads one icon per
 * severity plus a second image for INVALID_STRUCTURE, and builds a 500 ms timer.
 * validityStateChanged, which also runs when the active editor changes, picks the icon by severity
 * ordinal and rebuilds the tooltip. Only INVALID_STRUCTURE makes the icon blink, swapping between
 * its two images until another severity arrives.
 */
package com.obdelio.xmleditapp.desktop.file;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.util.XMLText;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xmleditapp.desktop.App;
import com.obdelio.xmleditapp.desktop.AppAction;
import com.obdelio.xmleditapp.desktop.AppTool;
import com.obdelio.xmleditapp.desktop.OpenedDocument;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

public final class CheckValidityTool extends JButton
		implements AppTool {
	private String helpId;

	private App app;
	private String id;

	private String actionToolTip;
	private IconResource[] severityIcons;
	private javax.swing.Timer blinkTimer;

	public CheckValidityTool() {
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

		AppAction checkAction =
				(AppAction) this.app.getPart("checkValidityAction");
		// Without a registered action the button has no action and actionToolTip stays null, so
		// tooltips leave out the action text.
		if (checkAction != null) {
			this.setAction(checkAction);
			this.actionToolTip = checkAction.getToolTip();
		}

		int maxIndex = Diagnostic.Severity.INVALID_STRUCTURE.ordinal();
		// There is one slot per ordinal from 0 up to INVALID_STRUCTURE, plus one for the blink
		// image. If that ordinal were 3, slots 0 to 3 would hold severity0.png to severity3.png
		// and slot 4 would hold severity3-b.png.
		this.severityIcons = new IconResource[maxIndex + 2];
		for (int i = 0; i <= maxIndex; ++i) {
			this.severityIcons[i] = new IconResource(CheckValidityTool.class,
					"severity" + i + ".png");
		}
		// updateIcon uses this description to tell the blinking icon apart from the others.
		this.severityIcons[maxIndex].setDescription(
				Diagnostic.Severity.INVALID_STRUCTURE.toString());

		// Blinked alternately with the INVALID_STRUCTURE icon.
		this.severityIcons[maxIndex + 1] = new IconResource(CheckValidityTool.class,
				"severity" + maxIndex + "-b.png");

		this.blinkTimer = new javax.swing.Timer(500, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The comparison is by identity: any current icon other than the main
				// INVALID_STRUCTURE image, including the blink image, switches back to the main
				// image.
				if (getIcon() == severityIcons[maxIndex]) {
					doUpdateIcon(severityIcons[maxIndex + 1]);
				} else {
					doUpdateIcon(severityIcons[maxIndex]);
				}
			}
		});
		this.blinkTimer.setRepeats(true);
		this.blinkTimer.setCoalesce(true);

		updateIcon(this.severityIcons[Diagnostic.Severity.NONE.ordinal()]);
		updateToolTipText(Diagnostic.Severity.NONE);

		setText(null);
		setMnemonic(0);

		// Toolbar button.
		DialogUtil.configureToolBarButton(this);
	}

	private void updateIcon(IconResource icon) {
		if (icon.getDescription() != null) {
			// Only the INVALID_STRUCTURE icon has a description: enable blinking.
			doUpdateIcon(icon);
			this.blinkTimer.start();
		} else {
			// The timer is stopped before the icon is set, so no later tick swaps the new icon for
			// a blink image.
			this.blinkTimer.stop();
			doUpdateIcon(icon);
		}
	}

	private void doUpdateIcon(IconResource icon) {
		setIcon(icon);
		setDisabledIcon(icon);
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

	public void validityStateChanged() {
		OpenedDocument active = this.app.getActiveOpenedDocument();

		Diagnostic.Severity severity;
		if (active == null) {
			severity = Diagnostic.Severity.NONE;
		} else {
			severity = active.getDiagnosticSeverity();
		}

		// Indexing by ordinal relies on every reported severity ranking no higher than
		// INVALID_STRUCTURE.
		updateIcon(this.severityIcons[severity.ordinal()]);
		updateToolTipText(severity);
	}

	private void updateToolTipText(Diagnostic.Severity severity) {
		if (severity == Diagnostic.Severity.NONE)
			setToolTipText(this.actionToolTip);
		else {
			// INVALID_STRUCTURE gets a larger dark red heading and an extra paragraph about
			// lenient mode.
			boolean lenientMode =
					severity == Diagnostic.Severity.INVALID_STRUCTURE;

			StringBuilder buffer = new StringBuilder("<html>");

			buffer.append("<b");
			if (lenientMode) {
				buffer.append(" style='font-size: 120%; color: #800000;'");
			}
			buffer.append('>');
			// The severity name and the action tooltip are escaped as they go into the HTML. The
			// lenient-mode message goes in through DialogUtil.appendHTML instead.
			XMLText.escapeXML(severity.toString(), buffer);
			buffer.append("</b>");

			if (lenientMode) {
				buffer.append("<br>\n<br>\n");
				String productName = "ObdeLio XML Editor";
				DialogUtil.appendHTML(Msg.msg("lenientModeInfo", productName), buffer);
			}

			if (this.actionToolTip != null) {
				buffer.append("<br>\n<br>\n");
				XMLText.escapeXML(this.actionToolTip, buffer);
			}

			setToolTipText(buffer.toString());
		}
	}

	public void activeEditorChanged() {
		validityStateChanged();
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
