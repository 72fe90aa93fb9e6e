/*
 * Shows the progress and outcome of a document check in a dialog, sharing a CheckDoc.State with
 * the command that opened it. check(URL, State, DocumentView) sets running to 1, shows the dialog
 * and schedules a "check" action 250 ms later; check() then creates and starts a CheckDocThread
 * and sets running to 2. The thread reports through showMessage and checkComplete, which pass the
 * work to the event thread before appending styled lines to the pane. Errors and warnings are
 * numbered and remembered by text offset, so pressing on a location link opens it.
 */
package com.obdelio.xmleditapp.cmd.validate;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.Tool;
import com.obdelio.util.Console;
import com.obdelio.util.URLUtil;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public abstract class CheckDocDialog extends DialogBase
    implements Console, MouseListener
{
    /**
     * One numbered error or warning line. startOffset follows the "[n] " prefix, messageOffset
     * ends the location link (equal to startOffset when there is no link), and endOffset follows
     * the trailing newline.
     */
    protected static final class Error
    {
	public final int startOffset, messageOffset, endOffset;

	// null if the error message has no location.
	public final String location;

	public Error(int startOffset, int messageOffset, 
	    String location, int endOffset)
	{
	    this.startOffset = startOffset;
	    this.messageOffset = messageOffset;
	    this.location = location;
	    this.endOffset = endOffset;
	}
    }

    protected JLabel titleLabel;

    protected JTextPane messagePane;
    /**
     * Indexed by MessageType ordinal; even or odd is chosen from the message number, so
     * consecutive lines of one type alternate background shade.
     */
    protected SimpleAttributeSet[] evenStyles, oddStyles;
    /**
     * Sized only through the WARNING ordinal, because doShowMessage draws links only on ERROR and
     * WARNING lines.
     */
    protected SimpleAttributeSet[] evenLinkStyles, oddLinkStyles;

    //-----------------------------------------------------------------------

    protected URL docURL;
    protected CheckDoc.State state;
    protected DocumentView docView;

    /**
     * One entry per error or warning line, in display order; its size gives the next "[n]" number
     * and the count reported when the check ends.
     */
    protected ArrayList<Error> errorList = new ArrayList<Error>();
    /**
     * Messages of other types shown since the last error or warning; they are removed from the
     * pane when the next error or warning arrives.
     */
    protected int otherMessageCount;

    /**
     * Set by check(), cleared by setComplete(); null while no check runs.
     */
    protected CheckDocThread checker;

    //-----------------------------------------------------------------------

    protected CheckDocDialog(Component dialogAnchor)
    {
        super(dialogAnchor, "", 42);

        // Nothing else now because of virtual methods that are invoked.
    }

    // Create GUI ---------------------------------------------------------

    protected Component createForm()
    {
	JPanel form = new JPanel(DialogUtil.pxBorderLayout(2, 2));
	form.setBorder(DialogUtil.pxEmptyBorder(5, 5, 5, 5));
    
	titleLabel = new JLabel(
	    Msg.msg("CDD.check", "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx"));
	form.add(titleLabel, BorderLayout.NORTH);

	messagePane = new JTextPane();
	Font font = messagePane.getFont();

	Font font2 = new Font("SansSerif", Font.PLAIN, 
	    AWTUtil.pxFontSize(font, -1));
	messagePane.setFont(font2);
	messagePane.setBackground(Color.white);
	messagePane.setForeground(Color.black);
	messagePane.setEditable(false);
	configureMessagePane();
	messagePane.addMouseListener(this);

	JScrollPane scrollPane = DialogUtil.createScrollPane(messagePane);

	FontMetrics fm = messagePane.getFontMetrics(font2);
	// Sizes the viewport to about 81 'x' characters wide and 26 lines tall in the pane's font.
	scrollPane.setPreferredSize(new Dimension(fm.charWidth('x') * 81,
		fm.getHeight() * 26));

	form.add(scrollPane, BorderLayout.CENTER);

	return form;
    }

    protected void configureMessagePane()
    {
	// Covers every ordinal from 0 through DEBUG.
	int limit = MessageType.DEBUG.ordinal() + 1;

	evenStyles = new SimpleAttributeSet[limit];
	oddStyles = new SimpleAttributeSet[limit];

	for (int ii = 0; ii < limit; ++ii) {
	    evenStyles[ii] = new SimpleAttributeSet();
	    StyleConstants.setForeground(evenStyles[ii], Color.black);

	    oddStyles[ii] = new SimpleAttributeSet();
	    StyleConstants.setForeground(oddStyles[ii], Color.black);
	}

	int ii;
	Color color;

	ii = MessageType.ERROR.ordinal(); 
	color = new Color(255, 192, 192);
	StyleConstants.setBackground(evenStyles[ii], color);
	color = new Color(255, 224, 224);
	StyleConstants.setBackground(oddStyles[ii], color);

	ii = MessageType.WARNING.ordinal(); 
	color = new Color(255, 240, 192);
	StyleConstants.setBackground(evenStyles[ii], color);
	color = new Color(255, 240, 224);
	StyleConstants.setBackground(oddStyles[ii], color);

	ii = MessageType.INFO.ordinal(); 
	color = new Color(255, 255, 240);
	StyleConstants.setBackground(evenStyles[ii], color);
	color = new Color(255, 255, 192);
	StyleConstants.setBackground(oddStyles[ii], color);

	ii = MessageType.VERBOSE.ordinal(); 
	color = new Color(224, 224, 255);
	StyleConstants.setBackground(evenStyles[ii], color);
	color = new Color(240, 240, 255);
	StyleConstants.setBackground(oddStyles[ii], color);

	ii = MessageType.DEBUG.ordinal(); 
	color = new Color(224, 224, 224);
	StyleConstants.setBackground(evenStyles[ii], color);
	color = new Color(240, 240, 240);
	StyleConstants.setBackground(oddStyles[ii], color);

	//-------------------------------------------------------------------

	limit = MessageType.WARNING.ordinal() + 1;

	evenLinkStyles = new SimpleAttributeSet[limit];
	oddLinkStyles = new SimpleAttributeSet[limit];

	Color fg = new Color(0, 0, 128);

	for (int jj = 0; jj < limit; ++jj) {
	    evenLinkStyles[jj] = new SimpleAttributeSet();
	    StyleConstants.setForeground(evenLinkStyles[jj], fg);
	    StyleConstants.setUnderline(evenLinkStyles[jj], true);

	    oddLinkStyles[jj] = new SimpleAttributeSet();
	    StyleConstants.setForeground(oddLinkStyles[jj], fg);
	    StyleConstants.setUnderline(oddLinkStyles[jj], true);
	}

	ii = MessageType.ERROR.ordinal(); 
	color = new Color(255, 192, 192);
	StyleConstants.setBackground(evenLinkStyles[ii], color);
	color = new Color(255, 224, 224);
	StyleConstants.setBackground(oddLinkStyles[ii], color);

	ii = MessageType.WARNING.ordinal(); 
	color = new Color(255, 240, 192);
	StyleConstants.setBackground(evenLinkStyles[ii], color);
	color = new Color(255, 240, 224);
	StyleConstants.setBackground(oddLinkStyles[ii], color);
    }

    //-----------------------------------------------------------------------

    public void mousePressed(MouseEvent ev)
    {
	// Maps the press point to a text offset; a negative result means no offset was found.
	int posn = messagePane.viewToModel(ev.getPoint());
	if (posn < 0) {
	    return;
	}

	String location = null;

	// Only the link text, from startOffset up to messageOffset, matches; an entry without a
	// location has an empty range and is never hit.
	for (int ii = 0, limit = errorList.size(); ii < limit; ++ii) {
	    Error err = errorList.get(ii);
	    if (posn >= err.startOffset && posn < err.messageOffset) {
		location = err.location;
		break;
	    }
	}

	if (location != null) {
	    visitLocation(location);
	}
    }

    protected void visitLocation(String location)
    {
	// Opens the location string, fragment included, through the "XXE.edit" command.
	CommandBase.doExecuteByName(docView, "XXE.edit", location, -1, -1);
    }

    public void mouseReleased(MouseEvent ev)
    {
    }

    public void mouseClicked(MouseEvent ev)
    {
    }

    public void mouseEntered(MouseEvent ev)
    {
    }

    public void mouseExited(MouseEvent ev)
    {
    }

    //-----------------------------------------------------------------------

    public void check()
    {
	// If no thread can be made, nothing is reset and running stays 1, so the dialog can still be
	// closed.
	checker = createCheckDocThread(docURL);
	if (checker == null) {
	    return;
	}

	// Check in progress.
	state.running = 2;

	// Clears the previous run so numbering restarts at "[1]".
	errorList.clear();
	otherMessageCount = 0;
	messagePane.setText("");
	// The first dialog button stays disabled during the check; setComplete enables it again.
	enableUI(false);
	checker.start();
    }

    protected abstract CheckDocThread createCheckDocThread(URL docURL);

    protected void enableUI(boolean enable)
    {
	dialogButtons[0].setEnabled(enable);
    }

    public void close()
    {
	// Ignored while a check is running (2) or when the dialog is already closed (0).
	if (state.running != 1) {
	    return;
	}

	// Saved so the next check(URL, State, DocumentView) reopens the dialog at the same place.
	state.dialogLocation = getLocation();
	state.running = 0;

	// Listeners are told after running returns to 0, because CheckDoc.prepare accepts a new check
	// only in that state.
	docView.notifyContextChangeListeners();
	setVisible(false);
	dispose();
    }

    //-----------------------------------------------------------------------

    public void check(URL docURL, CheckDoc.State state, DocumentView docView)
    {
	// Dialog displayed, no check in progress yet.
	state.running = 1;

	this.docURL = docURL;
	this.state = state;
	this.docView = docView;

	// running is now 1, so CheckDoc.prepare refuses a second check while this dialog is open.
	docView.notifyContextChangeListeners();

	String title = Msg.msg("CDD.check", URLUtil.toShortLabel(docURL, 60));
	setTitle(title);

	enableUI(true);

	titleLabel.setText(title);
	messagePane.setText("");

	// Packed before positioning so the dialog's size is known for relative placement.
	pack();

	if (state.dialogLocation != null) {
	    setLocation(state.dialogLocation.x, state.dialogLocation.y);
	} else {
	    Tool.setRelativeLocation(this, dialogAnchor, 10);
	}

	// Scheduled before setVisible; the timer fires on the event thread after the delay.
	performActionLater(250, "check");
	setVisible(true);
    }

    protected void performActionLater(int delay, String actionCommand)
    {
        // A one-shot timer that delivers actionCommand to this dialog as an action event.
        javax.swing.Timer timer = new javax.swing.Timer(delay, this);
        timer.setRepeats(false);
        timer.setActionCommand(actionCommand);
        timer.start();
    }

    //-----------------------------------------------------------------------
    // Console
    //-----------------------------------------------------------------------

    public void showMessage(final String message, final MessageType messageType)
    {
	// Called from the checker thread; the pane is changed only on the event thread, and messages
	// keep their call order.
	SwingUtilities.invokeLater(new Runnable() {
	    public void run() {
		doShowMessage(message, messageType);
	    }
	});
    }

    protected void doShowMessage(String message, MessageType messageType)
    {
	final Document doc = messagePane.getDocument();
	String location = null;

	// Separates the location from the message text.
	final char LOCATION_MARKER = '\uEEEE';

	int offset = -1;  // where to insert new string

	// num picks the shade: errors and warnings use the count before this one is added, other types
	// use the running count of other messages.
	final int numErrors = errorList.size();
	final int num;
	switch (messageType) {
	case ERROR:
	case WARNING:
	    num = numErrors;

	    // Messages other than errors and warnings displayed since the
	    // last error are removed.

	    if (otherMessageCount > 0) {
		otherMessageCount = 0;

		if (numErrors > 0) {
		    Error err = errorList.get(numErrors-1);
		    offset = err.endOffset;
		} else {
		    // With no error yet, the whole pane is cleared, removing every earlier message of
		    // other types.
		    offset = 0;
		}

		int docLength = doc.getLength();
		if (offset < docLength) {
		    try {
			doc.remove(offset, (docLength - offset));
		    } catch (BadLocationException e) {
			// ok
		    }
		}
	    }
	    break;

	default:
	    ++otherMessageCount;
	    num = otherMessageCount;
	    break;
	}

	SimpleAttributeSet attrs;
	int ii;

	ii = messageType.ordinal();
	if (num % 2 == 0) {
	    attrs = evenStyles[ii];
	} else {
	    attrs = oddStyles[ii];
	}

	// Always appends at the end, after any removal above.
	offset = doc.getLength();

	String str;
	switch (messageType) {
	case ERROR:
	case WARNING:
	    StringBuilder buf = new StringBuilder();
	    // For example, with two errors already listed this line starts with "[3] ".
	    buf.append('[').append(Integer.toString(1 + numErrors));
	    buf.append("] ");

	    try {
		doc.insertString(offset, buf.toString(), attrs);
		offset += buf.length();
	    } catch (BadLocationException e) {
	    }

	    int startOffset = offset;
	    int msgOffset = startOffset;
	    location = null;

	    // Text before the marker is the location. If it parses as a URL, it is shown as a link
	    // without its fragment, and the stored location keeps the fragment; otherwise the marker
	    // is replaced inline by ":".
	    int ii2 = message.indexOf(LOCATION_MARKER);
	    if (ii2 >= 0) {
		location = message.substring(0, ii2);

		URL locationURL = null;
		try {
		    locationURL = URLUtil.createURL(location);
		} catch (MalformedURLException e) {
		}

		if (locationURL != null) {
		    // The location is displayed as a link.
		    locationURL = URLUtil.setFragment(locationURL, null);
		    String locationStr = URLUtil.toLabel(locationURL);

		    SimpleAttributeSet linkAttrs;
		    ii = messageType.ordinal();
		    if (num % 2 == 0) {
			linkAttrs = evenLinkStyles[ii];
		    } else {
			linkAttrs = oddLinkStyles[ii];
		    }

		    try {
			doc.insertString(offset, locationStr, linkAttrs);
			offset += locationStr.length();
		    } catch (BadLocationException e) {
		    }

		    msgOffset = offset;

		    // Replace the marker and what precedes it by ":".
		    message = ":" + message.substring(ii2+1);
		} else {
		    // No link is drawn, so a press on this line opens nothing.
		    location = null;

		    // Replace the marker by ":".
		    message = message.substring(0, ii2) + ":" + 
			message.substring(ii2+1);
		}
	    }

	    str = message + "\n";

	    // endOffset is computed before the insert, as the offset after the newline; later trimming
	    // of other messages starts there.
	    errorList.add(new Error(startOffset, msgOffset, 
		    location, offset + str.length()));
	    break;

	default:
	    str = message + "\n";
	    break;
	}

	try {
	    doc.insertString(offset, str, attrs);
	    offset += str.length();
	} catch (BadLocationException e) {
	}

	// Moves the caret to the end, so the pane scrolls to the newest line.
	messagePane.setCaretPosition(offset);
    }

    public void checkComplete(boolean success)
    {
	SwingUtilities.invokeLater(new Runnable() {
	    public void run() {
		doCheckComplete(success);
	    }
	});
    }

    protected void doCheckComplete(boolean success)
    {
	// running must be back at 1 first, or the "close" action scheduled below would be ignored by
	// close().
	setComplete();

	int numErrors = errorList.size();

	// With no errors, the success message is counted as another message, the dialog closes after
	// one second, and the status line repeats it.
	if (numErrors == 0) {
	    String str = Msg.msg("CDD.hasNoErrorsOrWarnings",
		URLUtil.toShortLabel(docURL, 60));

	    doShowMessage(str, MessageType.INFO);
	    performActionLater(1000, "close");
	    docView.showStatus(str);
	} else {
	    String str = Msg.msg("CDD.hasErrorsOrWarnings", 
		URLUtil.toShortLabel(docURL, 60), Integer.toString(numErrors));

	    MessageType messageType;
	    // The summary goes through doShowMessage as a WARNING or ERROR, so it is numbered "[n+1]",
	    // added to errorList, and it removes the other messages shown before it.
	    if (success) {
		str += " " + Msg.msg("CDD.hasNoFatalErrors");
		messageType = MessageType.WARNING;
	    } else {
		str += " " + Msg.msg("CDD.hasFatalErrors");
		messageType = MessageType.ERROR;
	    }

	    doShowMessage(str, messageType);
	}
    }

    protected void setComplete()
    {
	// Clearing checker and setting running to 1 lets the dialog be closed or the check started
	// again.
	checker = null;
	state.running = 1;

	enableUI(true);
    }
}
