/*
 * Parses a command parameter made of optional bracketed options followed by one or more
 * newline-separated locations, then opens the listed documents through the application's edit
 * service. prepare resets every field and then fills docURLs, confirm, readOnly, masterParam and
 * editService. It returns false whenever the parameter or the first document cannot be used.
 * doExecute relies on those fields, so it must follow a successful prepare. The first document
 * opens at once, and any others open one by one from Swing timers, after which the first is
 * activated again.
 */
package com.obdelio.xmleditapp.desktop;

import com.obdelio.guiutil.Alert;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.FileUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.Timer;

// [master=URL] [confirm] [read(Only|Write)] locations
public final class EditDocumentCmd extends CommandBase {
	/**
	 * Resolved locations in parameter order with duplicates removed; null until prepare finds at
	 * least one usable location.
	 */
	private URL[] docURLs;
	private boolean confirm;
	private boolean readOnly;
	/**
	 * The word "master" and the master URL joined by a newline, or null when no [master=...]
	 * option is given.
	 */
	private String masterParam;
	private EditDocumentService editService;

	/**
	 * Reused single-slot array so a one-line parameter needs no split; its slot is overwritten on
	 * each prepare.
	 */
	private String[] oneLocation = new String[1];

	public EditDocumentCmd() {
		super(false, true);
	}

	public boolean prepare(DocumentView docView,
			String param, int x, int y) {
		// Clears the state of any earlier call so that a failed prepare leaves nothing behind.
		docURLs = null;
		confirm = false;
		readOnly = false;
		masterParam = null;
		editService = null;

		if (param == null) {
			return false;
		}

		if (param.startsWith("[master=")) {
			// 8 is the length of "[master="; for example, "[master=a.xml] b.xml" gives end 13 and
			// url "a.xml".
			int end = param.indexOf(']', 8);
			if (end < 0) {
				return false;
			}

			URL master = null;

			String url = param.substring(8, end).trim();
			// An empty value, as in "[master=]", means the source URL of the document shown in the
			// view.
			if (url.length() == 0) {
				Document doc = docView.getDocument();
				if (doc != null) {
					master = doc.getSourceURL();
				}
			} else {
				try {
					master = URLUtil.createURL(url);
				} catch (MalformedURLException ignored) {}
			}

			if (master == null) {
				return false;
			}

			masterParam = "master\n" + master.toExternalForm();
			// Options must appear in the order master, confirm, read..., because each check only
			// sees what the previous one left.
			param = param.substring(end + 1).trim();
		}

		if (param.startsWith("[confirm]")) {
			param = param.substring(9).trim();
			confirm = true;
		}

		// A parameter that starts with "[read" but names neither option is rejected.
		if (param.startsWith("[read")) {
			if (param.startsWith("[readOnly]")) {
				param = param.substring(10).trim();
				readOnly = true;
			} else if (param.startsWith("[readWrite]")) {
				param = param.substring(11).trim();
				readOnly = false;
			} else {
				return false;
			}
		}

		if (param.length() > 0) {
			String[] locations = null;

			// A newline at index 0 does not trigger splitting, so such a parameter is taken as a
			// single location.
			if (param.indexOf('\n') > 0) {
				locations = StringUtil.split(param, '\n');
			} else {
				locations = oneLocation;
				locations[0] = param;
			}

			docURLs = new URL[locations.length];

			int count = 0;

			// Empty lines are skipped, and a location that is not a valid URL is tried as a file
			// path.
			for (String location: locations) {
				if (location.length() > 0) {
					URL url = null;

					try {
						url = URLUtil.createURL(location);
					} catch (MalformedURLException ignored) {}

					if (url == null) {
						url = FileUtil.fileToURL(new File(location));
					}

					if (url != null) {
						boolean ok = true;

						// Compares against each URL already kept with fragments stripped, so
						// "a.xml#x" and "a.xml#y" count as the same document and only the first is
						// kept.
						for (int i = 0; i < count; ++i) {
							URL url1 = docURLs[i];

							if (url1.getRef() != null) {
								// Remove fragment identifier.
								url1 = URLUtil.setRawFragment(url1, null);
							}

							URL url2 = url;

							if (url2.getRef() != null) {
								// Remove fragment identifier.
								url2 = URLUtil.setRawFragment(url2, null);
							}

							if (url1.equals(url2)) {
								// Duplicate.
								ok = false;
								break;
							}
						}

						if (ok) {
							docURLs[count++] = url;
						}
					}
				}
			}

			// If no location is usable, prepare fails; otherwise the array is shrunk to the number
			// of URLs kept.
			if (count == 0) {
				return false;
			} else {
				if (count != docURLs.length) {
					docURLs = ArrayUtil.trimToSize(docURLs, count);
				}
			}
		}

		if (docURLs == null) {
			return false;
		}

		App app = App.getApp(docView);
		if (app == null) {
			return false;
		}

		editService = app.getEditDocumentService();
		if (editService == null) {
			return false;
		}

		// Only the first document is checked: it must already be open or must exist, otherwise
		// prepare fails and drops editService.
		URL url = docURLs[0];
		if (url.getRef() != null) {
			// Remove fragment identifier.
			url = URLUtil.setRawFragment(url, null);
		}

		if (app.getOpenedDocument(url) == null &&
				!URLUtil.exists(url)) {
			editService = null;
			return false;
		}

		return true;
	}

	public CommandResult doExecute(DocumentView docView,
			String param, int x, int y) {
		// A single document passes the user's confirm choice on to the service, which shows a
		// per-document dialog.
		if (docURLs.length == 1) {
			OpenedDocument opened = 
				editService.editDocument(docURLs[0], confirm, readOnly, masterParam);
			editService = null;

			if (opened != null) {
				return CommandResult.done(opened.getDocument());
			} else {
				return CommandResult.FAILED;
			}
		} else {
			// With several documents, one dialog covers the whole batch when confirm was requested
			// or there are ten or more documents; the service is then called with confirm false.
			if (confirm || docURLs.length >= 10) {
				if (! Alert.confirm(docView.getDialogParent(),
						Msg.msg("EDC.confirmOpenDocuments", 
						Integer.toString(docURLs.length)))) {
					// NO
					editService = null;
					return CommandResult.CANCELED;
				}
			}

			OpenedDocument opened = 
				editService.editDocument(docURLs[0], false, readOnly, masterParam);

			// The remaining documents are opened only after the first one succeeds.
			if (opened != null) {
				(new EditDocumentsAction(docURLs, 
					readOnly, masterParam, editService)).perform();
				
				editService = null;

				return CommandResult.done(opened.getDocument());
			} else {
				editService = null;

				return CommandResult.FAILED;
			}
		}
	}

	/**
	 * Opens docURLs[1] onward one at a time, each 100 ms after the previous one finishes, and
	 * stops silently at the first failure.
	 */
	private static final class EditDocumentsAction implements ActionListener {
		private final URL[] docURLs;
		private final boolean readOnly;
		private final String masterParam;
		private final EditDocumentService editService;
		private int docIndex;

		public EditDocumentsAction(URL[] docURLs,
				boolean readOnly, String masterParam, EditDocumentService editService) {
			this.docURLs = docURLs;
			this.readOnly = readOnly;
			this.masterParam = masterParam;
			this.editService = editService;
			// Index 0 was already opened by doExecute before this action starts.
			this.docIndex = 1;
		}

		public void perform() {
			Timer timer = new Timer(100, this);
			// One-shot timer; actionPerformed arms a new timer for each following document.
			timer.setRepeats(false);
			timer.start();
		}

		// ActionListener:
		
		public void actionPerformed(ActionEvent e) {
			OpenedDocument opened = 
				editService.editDocument(docURLs[docIndex], false, readOnly, masterParam);
			if (opened == null) {
				// NO
				return;
			}

			++docIndex;

			// After the last document, calling the service again with the first URL activates that
			// already-open document.
			if (docIndex >= docURLs.length) {
				// Make first document active once more.
				editService.editDocument(docURLs[0], false, readOnly, masterParam);
			} else {
				Timer timer = new Timer(100, this);
				timer.setRepeats(false);
				timer.start();
			}
		}
	}
}
