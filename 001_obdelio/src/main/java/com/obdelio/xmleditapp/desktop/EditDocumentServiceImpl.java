/*
 * Opens a URL for editing, or activates it if it is already open, and then selects the target
 * named by the URL's fragment. editDocument shows a wait cursor around doEditDocument.
 * doEditDocument strips the fragment, optionally asks the user (who can also change read-only
 * mode), then opens, registers and validates a new document. It finally hands the fragment to
 * selectFragment. A fragment starting with "mark(name)" is tried first as a saved mark; otherwise,
 * or if that fails, the rest is evaluated as an XPointer whose nodes become the selection.
 */
package com.obdelio.xmleditapp.desktop;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.MultiLineJLabel;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.xpointer.XPointer;
import com.obdelio.xmledit.edit.Constants;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NavigationHistory;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.validatehook.Reason;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.Timer;

public final class EditDocumentServiceImpl implements EditDocumentService {
	public final App app;

	public EditDocumentServiceImpl(App app) {
		this.app = app;
	}

	public OpenedDocument editDocument(URL url, boolean confirm,
			boolean readOnly, /*optional*/Object masterParam) {
		// The finally block clears the wait cursor even if opening throws.
		app.waitCursor(true);
		try {
			return doEditDocument(url, confirm, readOnly, masterParam);
		} finally {
			app.waitCursor(false);
		}
	}

	private OpenedDocument doEditDocument(URL url, boolean confirm,
			boolean readOnly, Object masterParam) {
		// The fragment is kept aside, and the document is looked up and opened by its URL without
		// it.
		String sharp = URLUtil.getFragment(url);
		if (sharp != null) {
			url = URLUtil.setRawFragment(url, null);
		}

		OpenedDocument opened = app.getOpenedDocument(url);
		if (opened != null) {
			app.setActiveOpenedDocument(opened);
		} else {
			if (confirm) {
				// Will be updated.
				boolean[] readOnlyObject = new boolean[] { readOnly };
				
				if (! confirmOpen(url, readOnlyObject)) {
					return null;
				}

				readOnly = readOnlyObject[0];
			}

			opened = app.createOpenedDocument();
			// opening is asked first and can veto the open. If open then fails, the code beeps and
			// removes the URL from the recent-files list unless the file exists.
			if (! opened.opening(url, readOnly)) {
				return null;
			}

			if (! opened.open(url, readOnly)) {
				app.getFrameHost().getToolkit().beep();
				AppFileChooser.removeLastOpenedFileUnlessExists(app, url);
				return null;
			}

			// The document is registered only after a successful open; validity is checked on open
			// when the document supports it and checkingValidity agrees.
			app.addOpenedDocument(opened, masterParam);
			AppFileChooser.addLastOpenedURL(app, url);

			if (opened.canCheckValidity()) {
				if (opened.checkingValidity(Reason.OPEN, null)) {
					opened.checkValidity(Reason.OPEN, null);
				}
			}
		}	

		// The fragment applies both to a newly opened document and to one that was already open.
		if (sharp != null) {
			selectFragment(sharp, opened.getDocument());
		}

		return opened;
	}

	private boolean confirmOpen(URL url, boolean[] readOnly) {	
		// Builds a dialog with the message on top and a read-only checkbox below, preset from the
		// caller's value.
		JPanel panel = new JPanel(DialogUtil.pxBorderLayout(5, 5));
		panel.add(new MultiLineJLabel(Msg.msg("EDC.confirmOpenDocument",
					URLUtil.toLabel(url))), BorderLayout.NORTH);
		JCheckBox checkbox = new JCheckBox(Msg.msg("openDocReadOnly"));
		checkbox.setSelected(readOnly[0]);
		panel.add(checkbox, BorderLayout.SOUTH);

		int yesno = JOptionPane.showConfirmDialog(app.getFrameHost(),
				panel, Alert.CONFIRM_LABEL, JOptionPane.OK_CANCEL_OPTION, 
				JOptionPane.QUESTION_MESSAGE, 
				new IconResource(Alert.class, "question.png"));
		// Cancel or closing the dialog returns false and leaves readOnly[0] unchanged.
		if (yesno == JOptionPane.OK_OPTION) {
			readOnly[0] = checkbox.isSelected();
			return true;
		} else {
			return false;
		}
	}

	private void selectFragment(String sharp, Document doc) {
		String markName = null;

		if (sharp.startsWith("mark(")) {
			// 5 is the length of "mark("; for example, "mark(m1)rest" gives markName "m1" and
			// sharp "rest". Without a closing parenthesis, the whole fragment stays an XPointer.
			int endMark = sharp.indexOf(')', 5);
			if (endMark >= 5) {
				markName = sharp.substring(5, endMark).trim();
				if (markName.length() == 0) {
					markName = null;
				}

				sharp = sharp.substring(endMark + 1).trim();
				if (sharp.length() == 0) {
					sharp = null;
				}
			}
		}

		boolean ok = false;

		if (markName != null) {
			ok = selectMark(markName, doc);
		}

		// The XPointer is tried only when there is no mark name or the mark could not be selected.
		if (! ok && sharp != null) {
			doSelectFragment(sharp, doc);
		}
	}

	private boolean selectMark(String markName, Document doc) {
		MarkManager markManager = (MarkManager) doc.getProperty(
				Constants.MARK_MANAGER_PROPERTY);
		if (markManager == null) {
			return false;
		}

		// A null result makes the caller fall back to the XPointer.
		Node node = NavigationHistory.selectMark(markManager, markName);
		if (node == null) {
			return false;
		}

		// doc is the active document: it has just been activated or opened.
		showFragment(app.getActiveDocumentView(), node); 

		return true;
	}
	
	private static void showFragment(final DocumentView docView, 
			final Node selectedNode) {
		// showNode runs once, 250 ms later, on the Swing event thread rather than during this
		// call.
		Timer timer = new Timer(250, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				docView.showNode(selectedNode);
			}
		});
		timer.setRepeats(false);
		timer.start();
	}

	private void doSelectFragment(String sharp, Document doc) {
		Node[] target = null;
		String reason = null;

		try {
			// Any exception from building or evaluating the XPointer becomes a reason appended to
			// the status message; a null target also ends here.
			target = new XPointer(sharp).findNodes(doc);
		} catch (Exception e) {
			reason = ThrowableUtil.reason(e);
		}

		if (target == null) {
			String msg = Msg.msg("EDC.cannotSelectFragment", sharp);
			if (reason != null) {
				msg += ": " + reason;
			}

			app.showStatus(msg);

			return;
		}

		Node selectedStart = null;
		Node selectedEnd = null;

		// For example, with three nodes, the first becomes the selection start, and the third
		// becomes the range end only if it is a later sibling of the first.
		int n = target.length;
		if (n > 0) {
			selectedStart = target[0];

			if (n > 1) {
				selectedEnd = target[n - 1];
				if (! isFollowingSibling(selectedEnd, selectedStart)) {
					selectedEnd = null;
				}
			}
		}

		// An empty result selects nothing.
		if (selectedStart == null) {
			return;
		}

		MarkManager markManager = (MarkManager) doc.getProperty(
				Constants.MARK_MANAGER_PROPERTY);
		if (markManager == null) {
			return;
		}

		// Updates between beginMark and endMark form one group. "MARK" is cleared, and "SELECTED2"
		// is set or removed so no stale range end remains.
		markManager.beginMark();

		markManager.remove("MARK");
		markManager.set("SELECTED", selectedStart);

		if (selectedEnd != null) {
			markManager.set("SELECTED2", selectedEnd);
		} else {
			markManager.remove("SELECTED2");
		}

		NavigationHistory.ensureDotIsInside(markManager, selectedStart);

		markManager.endMark();

		// doc is the active document: it has just been activated or opened.
		showFragment(app.getActiveDocumentView(), selectedStart);
	}

	/**
	 * Walks forward from node's next sibling; returns true only when sibling is found there by
	 * identity.
	 */
	private static boolean isFollowingSibling(Node sibling, Node node) {
		boolean ok = false;

		for (Node n = node.getNextSibling(); 
				n != null; n = n.getNextSibling()) {
			if (n == sibling) {
				ok = true;
				break;		
			}
		}

		return ok;
	}
}
