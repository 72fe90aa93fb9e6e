/*
 * Checks a vendor web page for a newer release of the running product and reports it in an HTML
 * dialog. The first applyPreferences call may start a daemon CheckThread that waits, fetches and
 * parses the page through check(), and records the check time. On the Swing event thread it then
 * opens an InfoBox, but only when the found version is newer than both the running one and the
 * last one announced. doIt cancels that thread and opens the InfoBox at once; the dialog shows a
 * placeholder and runs check() from a one-shot timer. The shared infoBox field keeps a second
 * dialog from opening while one is shown.
 */
package com.obdelio.xmleditapp.desktop.part;

import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.helperapps.HelperApplications;
import com.obdelio.util.Log;
import com.obdelio.util.Preferences;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.VersionNumber;
import com.obdelio.util.XMLText;
import com.obdelio.xmleditapp.desktop.AppAction;
import com.obdelio.xmleditapp.edition.Edition;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLEditorKit;

public final class CheckForUpdatesAction extends AppAction {
    /**
     * Base address for every page link; relative hrefs clicked in the dialog are also resolved
     * against it in hyperlinkUpdate.
     */
    private static final String HOME_URI = 
	"https://www.vendor.example/xmleditor/";
    private static final String CHECKED_URI = HOME_URI+"checked_for_updates.xhtml";
    private static final String CHANGES_URI = HOME_URI+"changes.html";
    private static final String UPGRADE_URI = HOME_URI+"upgrade.html";
    private static final String DOWNLOAD_URI = HOME_URI+"download.shtml";

    public CheckForUpdatesAction() {
    }

    /**
     * Set on the first applyPreferences call, so later preference reloads never start another
     * automatic check.
     */
    private boolean autoChecked;
    /**
     * Running automatic check, or null when none was started or doIt has taken over.
     */
    private CheckThread autoChecker;

    @Override
    public void applyPreferences() {
	if (!autoChecked) {
            autoChecked = true;

	    Preferences preferences = app.getPreferences();
	    boolean enabled = preferences.getBoolean("autoCheckForUpdates", true);
	    if (enabled) {
		long lastCheck = preferences.getLong(
		    "autoCheckForUpdates.date", -1L);

		// Minimum seconds between automatic checks; the call passes 0 and Integer.MAX_VALUE as
		// bounds and one day (86400) as the default.
		int interval = preferences.getInt(
		    "autoCheckForUpdates.interval", 0, Integer.MAX_VALUE, 24*60*60);

		boolean check;
		// A missing date key yields -1, which means the check runs now.
		if (lastCheck <= 0L) {
		    check = true;
		} else {
		    // interval*1000L widens to long before multiplying, so a large interval such as
		    // Integer.MAX_VALUE does not overflow int. Example: last check at T with interval
		    // 86400 gives T+86,400,000 ms, and the check runs once the clock reaches that.
		    check = (lastCheck + interval*1000L <= System.currentTimeMillis());
		}

		if (check) {
		    // Delay in seconds before the thread contacts the server, defaulting to 120 within
		    // 10..14400; it is converted to milliseconds for CheckThread.
		    int after = preferences.getInt(
			"autoCheckForUpdates.after", 10, 4*60*60, 120);
		
		    autoChecker = new CheckThread(Edition.getProductLongName(), 
			Edition.getVersionNumber(), after*1000, preferences);
		    autoChecker.start();
		}
	    }
	}
    }

    @Override
    public void doIt() {
	// A manual check supersedes the automatic one: the flag stops the thread at its next canceled
	// test, and interrupt wakes it from its sleep.
	if (autoChecker != null) {
	    if (autoChecker.isAlive()) {
		autoChecker.canceled = true;
		autoChecker.interrupt();
	    }
	    autoChecker = null;
	}
	
	// Only one dialog at a time; a null Info makes showInfo display a placeholder and fetch the
	// data itself.
	if (infoBox == null) {
            infoBox = new InfoBox(app.getFrameHost(), getDialogTitle());
	    infoBox.showInfo(null);
	}
    }

    @Override
    public void updateEnabled() {
	// Always enabled.
    }

    /**
     * Result of one check. On success version and description are set and error is null; on any
     * failure only error is set.
     */
    private static final class Info {
	public final VersionNumber version;
	public final String description;
	public final String error;

	public Info(VersionNumber version, String description, String error) {
	    this.version = version;
	    this.description = description;
	    this.error = error;
	}
    }
    
    /**
     * Background check that runs once. It is a daemon, so it never keeps the JVM alive, and
     * canceled is volatile because doIt sets it from the event thread.
     */
    private final class CheckThread extends Thread {
	public final String productName;
	public final VersionNumber productVersion;
	public final long waitMillis;
	public final Preferences preferences;

	public volatile boolean canceled;

	public CheckThread(String productName, VersionNumber productVersion,
	    long waitMillis, Preferences preferences) {
	    super("CheckForUpdatesAction.CheckThread");

	    setDaemon(true);

	    this.productName = productName;
	    this.productVersion = productVersion;
	    this.waitMillis = waitMillis;
	    this.preferences = preferences;
	}

	@Override
        public void run() {
	    trace("CheckThread running...");

	    // canceled is tested before sleeping, after waking and again before posting the dialog, so
	    // a cancel at any stage stops the thread at the next test.
	    if (canceled) {
		trace("CheckThread canceled.");
		return;
	    }

	    // An interrupt from doIt ends the sleep early; the exception is ignored because the
	    // canceled test that follows decides whether to go on.
	    try {
		Thread.sleep(waitMillis);
	    } catch (InterruptedException ex) {
		// Ignored.
	    }

	    if (canceled) {
		trace("CheckThread canceled.");
		return;
	    }

	    log(Log.Level.VERBOSE, Msg.msg("CFUA.checkingForUpdates"));

	    final Info info = check();
	    // The date is stored even when the check fails, so a failing server is retried only after
	    // the next interval.
	    preferences.putLong("autoCheckForUpdates.date", System.currentTimeMillis());

	    if (info.error != null) {
		log(Log.Level.ERROR, Msg.msg("CFUA.cannotCheckForUpdates", info.error));
		return;
	    }

	    assert info.version != null;
	    // An equal or older server version means there is nothing to announce.
	    if (info.version.compareTo(productVersion) <= 0) {
		log(Log.Level.VERBOSE, 
		    Msg.msg("CFUA.productIsUpToDate", productName, productVersion));
		return;
	    }

	    if (canceled) {
		trace("CheckThread canceled.");
		return;
	    }

	    SwingUtilities.invokeLater(
		new Runnable() {
		    @Override
		    public void run() {
			// Runs on the event thread, where infoBox is read; if a dialog is already open,
			// nothing more happens, not even storing the version.
			if(CheckForUpdatesAction.this.infoBox == null) {
			    VersionNumber v = null;
			    String s = preferences.getString(
				"autoCheckForUpdates.version", null);

			    if (s != null) {
				v = VersionNumber.fromString(s);
			    }
			    // Records the newest version seen so that each release is announced once. Example:
			    // with 2.1 stored, finding 2.1 again gives no dialog, while finding 2.2 opens it
			    // and stores 2.2.
			    preferences.putString("autoCheckForUpdates.version", 
				info.version.toString());

			    log(Log.Level.VERBOSE, Msg.msg("CFUA.updateAvailable", info.version));

			    if (v == null || info.version.compareTo(v) > 0) {
				CheckForUpdatesAction.this.infoBox =
				    new InfoBox(CheckForUpdatesAction.this.app.getFrameHost(), 
					CheckForUpdatesAction.this.getDialogTitle());
				CheckForUpdatesAction.this.infoBox.showInfo(info);
			    }
			}
		    }
		}
	    );
	}

	/**
	 * Posts the message to the event thread, where the status log is written, so the background
	 * thread never writes it directly.
	 */
	private void log(final Log.Level level, final String msg) {
	    SwingUtilities.invokeLater(
		new Runnable() {
		    @Override
		    public void run() {
			trace("CheckThread: "+level+": "+msg);
			CheckForUpdatesAction.this.app.getStatusLog().log(level, msg);
		    }
		}
	    );
	}

	private void trace(String msg) {
	}
    }

    /**
     * Loads CHECKED_URI as UTF-8 with a 30 second timeout and parses it, blocking the calling
     * thread for the whole download. Any exception, including the one thrown for a page missing
     * either part, becomes Info.error through ThrowableUtil.reason.
     */
    private static Info check() {
	VersionNumber version = null;
	String description = null;
	String error = null;

	try {
	    URL url = URLUtil.createURL(CHECKED_URI);
	    String doc = URLUtil.loadString(url, "UTF-8", true, 30*1000);

	    version = parseVersion(doc);
	    description = parseDescription(doc);

	    if (version != null && description != null) {
		// All right!
	    } else {
		// Clearing both keeps the Info rule that a failed check carries no partial data.
		version = null;
		description = null;
		throw new RuntimeException(Msg.msg("CFUA.invalidUpdateInfo", url, doc));
	    }
	} catch (Exception ex) {
	    error = ThrowableUtil.reason(ex);
	}
	
	return new Info(version, description, error);
    }

    /**
     * Finds the marker attribute, then searches backward for the nearest content=" before it, so
     * the content attribute must come before name in the tag. Example: <meta content="2.3"
     * name="Product-Version-Number"> yields 2.3, trimmed and parsed; with no marker the result is
     * null.
     */
    private static VersionNumber parseVersion(String doc) {
	int q = doc.indexOf("name=\"Product-Version-Number\"");
	if (q > 0) {
	    q = doc.lastIndexOf("content=\"", q-1);
	    q += "content=\"".length();

	    int q1 = doc.indexOf('\"', q);
	    if (q1 > q) {
		String s = doc.substring(q, q1).trim();
		return VersionNumber.fromString(s);
	    }
	}

	return null;
    }

    /**
     * Returns the trimmed text between the first literal <body> and the next </body>. It returns
     * null if either tag is missing or the body is blank, and a <body> tag carrying attributes is
     * not matched.
     */
    private static String parseDescription(String doc) {
	int q = doc.indexOf("<body>");
	if (q >= 0) {
	    q += "<body>".length();
	    
	    int q1 = doc.indexOf("</body>", q);
	    if (q1 > q) {
		String s = doc.substring(q, q1).trim();
		if (s.length() == 0) {
		    s = null;
		}
		return s;
	    }
	}

	return null;
    }

    /**
     * Open dialog, shared by the thread's event-thread callback, doIt and showInfo; showInfo
     * clears it on return.
     */
    private InfoBox infoBox;
    /**
     * Built from HOME_URI on the first activated link and then reused.
     */
    private URL homeURL;

    /**
     * Dialog with an icon, a read-only HTML pane and a checkbox bound to the autoCheckForUpdates
     * preference. Its pane shows a progress message, an error, an up-to-date message or the update
     * notice.
     */
    public final class InfoBox extends DialogBase implements HyperlinkListener {

        public InfoBox(Component dialogAnchor, String dialogTitle) {
            super(dialogAnchor, dialogTitle, 43);
        }

        @Override
        protected Component createForm() {
            JPanel panel = new JPanel(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();

            gbc.insets.top = 5;
            gbc.insets.left = 5;
            gbc.anchor = GridBagConstraints.NORTHWEST;

            {
                IconResource iconR = new IconResource(
                    CheckForUpdatesAction.class, "checkForUpdates.png");
                JLabel label = new JLabel(iconR);

                gbc.gridx = 0;
                gbc.gridy = 0;
                panel.add(label, DialogUtil.px(gbc));
            }

	    // The HTML kit is set explicitly so that read in setHTML parses markup instead of plain
	    // text.
	    infoPane = new JEditorPane();
	    HTMLEditorKit htmlKit = 
		(HTMLEditorKit) infoPane.getEditorKitForContentType("text/html");
	    infoPane.setEditorKit(htmlKit);
	    infoPane.setEditable(false);
	    // Link clicks reach hyperlinkUpdate; a JEditorPane fires hyperlink events only while it is
	    // not editable.
	    infoPane.addHyperlinkListener(this);

	    JScrollPane scrollPane = DialogUtil.createScrollPane(infoPane);
	    scrollPane.setPreferredSize(DialogUtil.pxDimension(500, 300));

	    {
		gbc.gridx++;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.insets.right = 5;
		panel.add(scrollPane, DialogUtil.px(gbc));
	    }

	    {
		String label = Msg.msg("CFUA.autoCheckForUpdates");
		autoCheckToggle = new JCheckBox(DialogUtil.buttonLabel(label));
		DialogUtil.setMnemonic(autoCheckToggle, label);

		// The checkbox goes in the second column under the pane, without stretching.
		gbc.gridx = 1;
		gbc.gridy++;
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.insets.bottom = 5;
		panel.add(autoCheckToggle, DialogUtil.px(gbc));
	    }

            return panel;
        }

        @Override
        public void close() {
	    setVisible(false);
	    dispose();
        }

        private JEditorPane infoPane;
        private JCheckBox autoCheckToggle;

	/**
	 * Fills the dialog and shows it. After setVisible returns, it saves a changed checkbox state
	 * and clears the outer infoBox so that a new dialog can open. With null info it shows a
	 * placeholder and runs check() 250 ms later on the event thread through a one-shot timer, so
	 * the dialog appears first.
	 */
	public void showInfo(Info info) {
	    Preferences pref = app.getPreferences();

	    boolean oldAutoCheckForUpdates = pref.getBoolean("autoCheckForUpdates", 
		true);
	    
	    autoCheckToggle.setSelected(oldAutoCheckForUpdates);

	    if (info == null) {
		String doc = toHTML(Msg.msg("CFUA.checkingForUpdates"), false);
		setHTML(doc);
	    } else {
		doShowInfo(info);
	    }
	    
	    getRootPane().setDefaultButton(dialogButtons[0]);

	    pack();
	    setLocationRelativeTo(dialogAnchor);

	    if (info == null) {
		Timer timer = new Timer(250, 
		    new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {
			    Info info = check();
			    doShowInfo(info);
			}
		    } 
		);
		timer.setRepeats(false);
		timer.start();
	    }

	    setVisible(true);

	    boolean autoCheckForUpdates = autoCheckToggle.isSelected();
	    // Toggling the option drops the stored date and version, so once it is enabled again the
	    // next start checks at once and announces even a release already seen.
	    if (autoCheckForUpdates != oldAutoCheckForUpdates) {
		pref.putBoolean("autoCheckForUpdates", autoCheckForUpdates);
		pref.remove("autoCheckForUpdates.date");
		pref.remove("autoCheckForUpdates.version");
	    }

	    CheckForUpdatesAction.this.infoBox = null;
	}
		
	/**
	 * Chooses between error text, the update notice and the up-to-date text. The version is
	 * compared with the running edition here because the manual path does not filter it
	 * beforehand.
	 */
	private void doShowInfo(Info info) {
	    String doc;
	    if (info.error != null) {
		String err = Msg.msg("CFUA.cannotCheckForUpdates", info.error);
		doc = toHTML(err, true);
	    } else {
		VersionNumber thisVersion = Edition.getVersionNumber();

		if (info.version != null && info.version.compareTo(thisVersion) > 0) {
		    StringBuilder b = new StringBuilder(512);
		    b.append("<html><head></head><body text='black' bgcolor='white'>\n");
		    
		    b.append("<h2 style=\"color: #394986;\">");
		    XMLText.escapeXML(Msg.msg("CFUA.updateAvailable", info.version), b);
		    b.append("</h2>\n");
			
		    // The description is markup taken from the page body, so it is appended as is, while
		    // every other piece is escaped.
		    b.append(info.description);

		    b.append("<p><a href=\"");
		    XMLText.escapeXML(CHANGES_URI, b);
		    b.append("\">");
		    XMLText.escapeXML(Msg.msg("CFUA.moreInfo"), b);
		    b.append("</a></p>\n");

		    b.append("<p><a href=\"");
		    // The personal edition links to the download page; other editions link to the upgrade
		    // page.
		    if (Edition.IS_PERSONAL_EDITION) {
			XMLText.escapeXML(DOWNLOAD_URI, b);
		    } else {
			XMLText.escapeXML(UPGRADE_URI, b);
		    }
		    b.append("\">");
		    XMLText.escapeXML(Msg.msg("CFUA.downloadUpgrade"), b);
		    b.append("</a></p>\n");
		    
		    b.append("</body></html>\n");
		    
		    doc = b.toString();
		} else {
		    String upToDate = Msg.msg("CFUA.productIsUpToDate", 
			Edition.getProductLongName(), thisVersion);
		    doc = toHTML(upToDate, false);
		}
	    }

	    setHTML(doc);
	}

	/**
	 * Replaces the whole document from a StringReader, ignoring the IOException, then scrolls to
	 * the origin so the top of the new content shows.
	 */
	private void setHTML(String s) {
	    try {
		infoPane.read(new StringReader(s), null);
	    } catch (IOException ex) {
		// Ignored.
	    }

	    infoPane.scrollRectToVisible(new Rectangle(0, 0, 10, 10));
	}

        /**
         * Only activated (clicked) links act. The raw href is trimmed and resolved against
         * HOME_URI, so relative links point into the vendor site; blank or malformed hrefs open
         * nothing.
         */
        @Override
        public void hyperlinkUpdate(HyperlinkEvent ev) {
	    if (ev.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
		URL url = null;

		String uri = ev.getDescription();
		if (uri != null) {
		    uri = uri.trim();

		    if (uri.length() > 0) {
			try {
			    if (homeURL == null) {
				homeURL = URLUtil.createURL(HOME_URI);
			    }

			    url = URLUtil.createURL(homeURL, uri);
			} catch (MalformedURLException ex) {
			    // Ignored.
			}
		    }
		}

		if (url != null) {
		    HelperApplications.invokeDefaultViewer(url, this);
		}
	    }
	}
    }

    /**
     * Wraps one message as a page: the text is escaped and each newline becomes <br>, with a dark
     * red error heading when error is true. Example: a<b and c on two lines becomes a&lt;b<br>c.
     */
    private static String toHTML(String s, boolean error) {
	StringBuilder b = new StringBuilder(512);
	b.append("<html><head></head><body text='black' bgcolor='white'>\n");

	if (error) {
	    b.append("<h2 style=\"color: #800000;\">");
	    XMLText.escapeXML(Msg.msg("CFUA.error"), b);
	    b.append("</h2>\n");
	}

	s = StringUtil.replaceAll(XMLText.escapeXML(s), "\n", "<br>");
	b.append(s);

	b.append("</body></html>\n");
	return b.toString();
    }
}
