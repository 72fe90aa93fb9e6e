/*
 * Toolbar text field that summarizes what the XML clipboard holds and refreshes whenever the
 * clipboard changes. initApp hooks a ContextChangeTrigger onto the clipboard, and its callbacks
 * are moved to the event thread. From there they are routed either through the active document
 * view or straight to activeEditorChanged, and both routes end in editingContextChanged. That
 * method skips unchanged content using cachedContent, then shows a label or a one-second
 * plain-text preview, or clears the field. A popup click opens the full clipboard viewer.
 */
package com.obdelio.xmleditapp.desktop.part;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.InfoBorder;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xmledit.edit.ContextChangeEvent;
import com.obdelio.xmledit.edit.ContextChangeTrigger;
import com.obdelio.xmledit.edit.XMLClipboard;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.desktop.App;
import com.obdelio.xmleditapp.desktop.AppTool;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public final class ClipboardContentTool 
    extends JTextField 
    implements AppTool, MouseListener {

    public ClipboardContentTool() {
        Font f = getFont();
        f = AWTUtil.pxDeriveFont(f, f.getStyle(), -2); 

        setColumns(20);
        setFont(f);
        InfoBorder.configureField(this);

        // The dimmed color is derived from the background and is used when every clipboard node
        // comes from an inclusion.
        normalColor = getForeground();
        dimmedColor = AWTUtil.editHSB(
            getBackground(), 240, 0.3f, -0.4f, true);

	textLabel = new Text().getLabel();
	// Starts from a non-null sentinel, so the first editingContextChanged does not treat an empty
	// (null) clipboard as already shown.
	cachedContent = UNDETERMINED_CONTENT;
    }

    private Color normalColor, dimmedColor;
    private String textLabel;
    private String helpId;
    private App app;
    private String id;
	
    @Override
    public void mousePressed(MouseEvent ev) {
	showLog(ev);
    }

    @Override
    public void mouseReleased(MouseEvent ev) {
	showLog(ev);
    }

    /**
     * Checked on both press and release because platforms differ in which of the two events is the
     * popup trigger.
     */
    private void showLog(MouseEvent ev) {
	if (ev.isPopupTrigger()) {
	    ClipboardTool.showClipboardContent(this);
	}
    }

    @Override
    public void mouseEntered(MouseEvent ev) {
    }

    @Override
    public void mouseExited(MouseEvent ev) {
    }

    @Override
    public void mouseClicked(MouseEvent ev) {
    }

    @Override
    public void setHelpId(String helpId) {
	this.helpId = helpId;
    }

    @Override
    public String getHelpId() {
	return helpId;
    }

    @Override
    public void initApp(App app, String id) {
        this.app = app;
        this.id = id;

	addMouseListener(this);

	xmlClipboard = app.getCommandEnv().getXMLClipboard();
	// The notification is posted to the event thread before it touches Swing state. With no active
	// view there is no view to notify, so the field refreshes itself.
	new ContextChangeTrigger() {
	    // invoked from XMLClipboard.
	    @Override
            protected void notifyContextChangeListeners() {
		SwingUtilities.invokeLater(
		    new Runnable() {
			@Override
			public void run() {
			    DocumentView dv = app.getActiveDocumentView();
			    if (dv != null) {
				dv.notifyContextChangeListeners(
				    ContextChangeEvent.Reason.CLIPBOARD_CHANGED);
			    } else {
				activeEditorChanged();
			    }
			}
		    }
		);
            }
	}.setXMLClipboard(xmlClipboard);
    }

    @Override
    public App getApp() {
        return app;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void applyPreferences() {
    }

    @Override
    public void flushPreferences() {
    }


    private XMLClipboard xmlClipboard;
    private Timer plainTextTimeout;
    private String cachedContent;
    private static final String UNDETERMINED_CONTENT = "\uFDD1\uFDD2\uFDD3";

    @Override
    public void destroyApp() {
    }

    @Override
    public boolean isEditingContextSensitive() {
        return true;
    }

    /**
     * Returns early when the clipboard string equals the cached one. Content that cannot be turned
     * into nodes clears the field and is cached as null.
     */
    @Override
    public void editingContextChanged() {
	String content = xmlClipboard.get();
	if (ObjectUtil.equals(content, cachedContent)) {
	    return;
	}

	Node[] nodes = null;
	if (content != null) {
	    nodes = xmlClipboard.getNodes(content);
	}

	if (nodes != null) {
	    showContent(nodes, content);
	} else {
	    hideContent();
	    content = null;
	}

	cachedContent = content;
    }

    private void hideContent() {
	if (plainTextTimeout != null) {
	    plainTextTimeout.stop();
	    plainTextTimeout = null;
	}

	if (getDocument().getLength() > 0) {
	    setForeground(normalColor);
	    setText("");
	}
    }

    /**
     * Plain text gets a preview of the first 40 characters with whitespace collapsed. A single
     * node shows its short label, and several nodes show their count, e.g. three nodes give [3].
     */
    private void showContent(Node[] nodes, String content) {
	assert(nodes != null && nodes.length > 0);
	assert(content != null);

	String label;
	String plainText = null;

	if (XMLClipboard.isPlainText(nodes)) {
	    label = textLabel;
	    plainText = XMLText.collapseWhiteSpace(
		StringUtil.shortenText(content, 40));
	    if (plainText.length() == 0) {
		plainText = null;
	    }
	} else if (nodes.length == 1) {
	    label = nodes[0].getShortLabel();
	} else {
	    StringBuilder b = new StringBuilder();
	    b.append('[');
	    b.append(Integer.toString(nodes.length));
	    b.append(']');
	    label = b.toString();
	}

	setForeground(isInclusion(nodes) ? dimmedColor : normalColor);
	showLabel(label, plainText);
    }

    /**
     * Any earlier preview timer is stopped first so it cannot overwrite a newer label. A preview
     * stays for 1000 ms, then a one-shot timer replaces it with the label; caret position 0 keeps
     * the start of long text visible.
     */
    private void showLabel(final String label, String plainText) {
	if (plainTextTimeout != null) {
	    plainTextTimeout.stop();
	    plainTextTimeout = null;
	}

	if (plainText == null) {
	    setText(label);
	    setCaretPosition(0);

	} else {
	    setText(plainText);
	    setCaretPosition(0);

	    plainTextTimeout = new Timer(1000, 
		new ActionListener() {
		    @Override
		    public void actionPerformed(ActionEvent ev) {
			setText(label);			    
			setCaretPosition(0);
		    }
		}
	    );
	    plainTextTimeout.setRepeats(false);
	    plainTextTimeout.start();
	}
    }

    /**
     * True only when every node has an inclusion; a null array gives false.
     */
    private static final boolean isInclusion(Node[] nodes) {
	if (nodes != null) {
	    for (Node node : nodes) {
		if (node.getInclusion() == null) {
		    return false;
		}
	    }

	    return true;
	}

	return false;
    }

    @Override
    public void saveStateChanged() { 
    }

    /**
     * A change of editor reruns the clipboard check; the clipboard callback also uses this path
     * when no view is active.
     */
    @Override
    public void activeEditorChanged() {
        editingContextChanged();
    }

    @Override
    public void validityStateChanged() { 
    }

    @Override
    public void undoStateChanged() { 
    }

    @Override
    public void namespacePrefixesChanged() { 
    }
}
