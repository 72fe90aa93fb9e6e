/*
 * A reusable window that shows content-model pages as HTML and lets the user move back, forward,
 * to an index, and through links between declarations. Pages come from the ShowContentModelState
 * of an element's document as a String[] of title, HTML and anchor. updateFrame applies each
 * non-null part and then re-enables the buttons from the state's history. Buttons and links
 * navigate through the state set by the last showContentModel call. An optional auto-refresh
 * toggle stores its setting in the preferences.
 */
package com.obdelio.xmledit.cmd.help;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.ImageResource;
import com.obdelio.util.Preferences;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Element;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.StringReader;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLEditorKit;

/**
 * A frame which displays the content model of an element, with hyperlinks
 * between declarations.
 *
 */
public final class ShowContentModelFrame extends JFrame 
				   implements ActionListener, HyperlinkListener {
    /**
     * When preferences is null, the auto-refresh toggle and its two struts are left out of the top
     * row.
     */
    public ShowContentModelFrame(Preferences preferences) {
	super("");
	this.preferences = preferences;
	
	state = null;
	setIconImage(ImageResource.get(ShowContentModelFrame.class,
		"showContentModel.png"));
	
	// CLOSE handling.
	setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
	addWindowListener(new WindowAdapter() {
	    public void windowClosing(WindowEvent e) {
		close();
	    }
	});
	
	// Components.
	
	JPanel contentPane = (JPanel) getContentPane();
	contentPane.setLayout(new GridBagLayout());
	
	// One constraints object is reused for every cell, so each value set for one component carries
	// over until it is reset.
	GridBagConstraints constraints = new GridBagConstraints();
	constraints.insets.top = 5;
	constraints.insets.left = 5;
	constraints.anchor = GridBagConstraints.WEST;
	
	// BACK button.
	IconResource icon = new IconResource(ShowContentModelFrame.class,
	    "back.png");
	backButton = new JButton(icon);
	// Using the normal icon as the disabled icon keeps the icon's look the same when the button is
	// disabled.
	backButton.setDisabledIcon(icon);
	DialogUtil.setIconic(backButton);
	backButton.setToolTipText(Msg.msg("SCMF.back"));
	// The action command is the key that actionPerformed dispatches on.
	backButton.setActionCommand("back");
	backButton.addActionListener(this);
	
	constraints.gridx = 0;
	constraints.gridy = 0;
	contentPane.add(backButton, DialogUtil.px(constraints));
	
	// FORWARD button.
	icon = new IconResource(ShowContentModelFrame.class, "forward.png");
	forwardButton = new JButton(icon);
	forwardButton.setDisabledIcon(icon);
	DialogUtil.setIconic(forwardButton);
	forwardButton.setToolTipText(Msg.msg("SCMF.forward"));
	forwardButton.setActionCommand("forward");
	forwardButton.addActionListener(this);
	
	constraints.gridx++;
	contentPane.add(forwardButton, DialogUtil.px(constraints));
	
	// INDEX button.
	icon = new IconResource(ShowContentModelFrame.class, "index.png");
	indexButton = new JButton(icon);
	indexButton.setDisabledIcon(icon);
	DialogUtil.setIconic(indexButton);
	indexButton.setToolTipText(Msg.msg("SCMF.index"));
	indexButton.setActionCommand("index");
	indexButton.addActionListener(this);
	
	constraints.gridx++;
	contentPane.add(indexButton, DialogUtil.px(constraints));
	
	// With preferences, the top row is back, forward, index, strut, toggle, strut and close,
	// giving seven columns. The two struts take the extra width.
	if (preferences != null) {
	    // Horizontal strut.
	    constraints.gridx++;
	    constraints.fill = GridBagConstraints.HORIZONTAL;
	    constraints.weightx = 1.0;
	    contentPane.add(DialogUtil.pxHorizontalStrut(5), 
	       DialogUtil.px(constraints));
		    
	    // AUTO REFRESH toggle button.
	    icon = new IconResource(ShowContentModelFrame.class,
		"autoRefresh_off.png");
	    autoRefreshToggle = new JToggleButton(icon);
	    // The initial selection comes from the stored "autoShowContentModel" flag, which defaults
	    // to false.
	    autoRefreshToggle.setSelected(
		preferences.getBoolean("autoShowContentModel", false));
	    autoRefreshToggle.setDisabledIcon(icon);
	    icon = new IconResource(ShowContentModelFrame.class,
		"autoRefresh_on.png");
	    autoRefreshToggle.setSelectedIcon(icon);
	    autoRefreshToggle.setDisabledSelectedIcon(icon);
	    DialogUtil.setIconic(autoRefreshToggle);
	    autoRefreshToggle.setToolTipText(Msg.msg("SCMF.autoRefresh"));
	    autoRefreshToggle.setActionCommand("autoRefresh");
	    autoRefreshToggle.addActionListener(this);
	    
	    constraints.gridx++;
	    constraints.fill = GridBagConstraints.NONE;
	    constraints.weightx = 0.0;
	    contentPane.add(autoRefreshToggle, DialogUtil.px(constraints));
	    
	    // Horizontal strut.
	    constraints.gridx++;
	    constraints.fill = GridBagConstraints.HORIZONTAL;
	    constraints.weightx = 1.0;
	    contentPane.add(DialogUtil.pxHorizontalStrut(5), 
		DialogUtil.px(constraints));
	}
	
	// CLOSE button.
	icon = new IconResource(ShowContentModelFrame.class, "close.png");
	JButton button = new JButton(icon);
	button.setDisabledIcon(icon);
	DialogUtil.setIconic(button);
	button.setToolTipText(Msg.msg("SCMF.close"));
	button.setActionCommand("close");	
	button.addActionListener(this);
	
	constraints.gridx++;
	// fill and weightx are reset here because the strut before the close button set them.
	constraints.fill = GridBagConstraints.NONE;
	constraints.weightx = 0.0;
	constraints.anchor = GridBagConstraints.EAST;
	constraints.insets.right = 5;
	contentPane.add(button, DialogUtil.px(constraints));
	
	// HTML pane.
	htmlPane = new JEditorPane();
	
	// Install the HTML editor kit for "text/html" in this pane.
	HTMLEditorKit editorKit = 
	    (HTMLEditorKit) htmlPane.getEditorKitForContentType("text/html");
	htmlPane.setEditorKit(editorKit);
	
	htmlPane.setEditable(false);
	htmlPane.addHyperlinkListener(this);
	
	JScrollPane scrollPane = DialogUtil.createScrollPane(htmlPane);
	// Preferred size based on the font: 81 columns by 30 lines.
	FontMetrics fontMetrics = 
	    htmlPane.getFontMetrics(htmlPane.getFont());
	// The preferred size is measured from the pane's font. For example, with an 'x' 7 px wide and
	// a 15 px line, the size is 567 by 450 px.
	scrollPane.setPreferredSize(
	    new Dimension(fontMetrics.charWidth('x') * 81,
	    	fontMetrics.getHeight() * 30));
	
	constraints.gridx = 0;
	constraints.gridy++;
	// The pane spans the whole top row: 7 columns with the toggle and struts, or 4 (back, forward,
	// index, close) without them.
	constraints.gridwidth = (preferences != null) ? 7 : 4;
	constraints.fill = GridBagConstraints.BOTH;
	constraints.weightx = 1.0;
	constraints.weighty = 1.0;
	constraints.insets.left = 5;
	constraints.insets.bottom = 5;
	constraints.anchor = GridBagConstraints.WEST;
	contentPane.add(scrollPane, DialogUtil.px(constraints));
	
	// Let's go. 
	pack();
	setResizable(true);
    }
        
    public void ensureIsShowing() {
	// An iconified frame is restored first. Making it visible and bringing it to the front happens
	// only when it is not already showing.
	if (getState() == ICONIFIED) {
	    setState(NORMAL);
	}
	
	if (! isShowing()) {
	    setVisible(true);
	    toFront();
	}
    }

    /**
     * Switches to the state of the target's document, which may be null.
     */
    public void showContentModel(Element target) {
	ShowContentModelState previousState = state;
	
	state = ShowContentModelState.getState(target.getDocument());
	// When there was no earlier state, or the document changed, the page is blanked first (empty
	// title, empty body) so that nothing from another document stays on screen.
	if (previousState == null || state != previousState) {
	    updateFrame(new String[] {
		"", "<html><body></body></html>", null });
	}
	
	if (state == null) {
	    return;
	}
	
	String[] result = state.goTo(target);
	if (result != null) {
	    updateFrame(result);
	}
    }
    
    /**
     * result[0] is the title, [1] the HTML and [2] an anchor; a null part leaves that aspect
     * unchanged.
     */
    private void updateFrame(String[] result) {
	if (result[0] != null) {
	    setTitle(result[0]);
	}
	
	if (result[1] != null) {
	    showHTML(result[1]);
	}
	
	// The anchor is scrolled to after the new HTML is loaded, so it resolves against the new page
	// and overrides showHTML's scroll to the top.
	if (result[2] != null) {
	    htmlPane.scrollToReference(result[2]);
	}
	
	enableButtons();
    }
    
    private void showHTML(String html) {
	try {
	    // Reading with a null description replaces the whole content of the pane. A read failure
	    // is only printed with the page text to stderr, and the frame keeps working.
	    htmlPane.read(new StringReader(html), null);
	} catch (IOException e) {
	    System.err.println("Internal error: " + ThrowableUtil.reason(e));
	    System.err.println("Cannot display this HTML page:");
	    System.err.println("----------------------------------------");
	    System.err.println(html);
	    System.err.println("----------------------------------------");
	}
	
	// Make sure whole document is shown from its top.
	htmlPane.scrollRectToVisible(new Rectangle(0, 0, 10, 10));
    }

    /**
     * Index is enabled whenever a state exists. Back and forward also follow that state's history,
     * and all three are disabled when there is no state.
     */
    private void enableButtons() {
	boolean indexEnabled = false;
	boolean backEnabled = false;
	boolean forwardEnabled = false;
	
	if (state != null) {
	    indexEnabled = true;
	    backEnabled = state.canGoBack();
	    forwardEnabled = state.canGoForward();
	}
	
	indexButton.setEnabled(indexEnabled);
	backButton.setEnabled(backEnabled);
	forwardButton.setEnabled(forwardEnabled);
    }
    
    /**
     * Unknown commands are ignored.
     */
    public void actionPerformed(ActionEvent e) {
	String command = e.getActionCommand();
	
	if (command.equals("back")) {
	    goBack();
	} else if (command.equals("forward")) {
	    goForward();
	} else if (command.equals("index")) {
	    goToIndex();
	} else if (command.equals("autoRefresh")) {
	    autoRefresh();
	} else if (command.equals("close")) {
	    close();
	}
    }
    
    private void goBack() {
	String[] result = state.goBack();
	if (result != null) {
	    updateFrame(result);
	}
    }
    
    private void goForward() {
	String[] result = state.goForward();
	if (result != null) {
	    updateFrame(result);
	}
    }
    
    private void goToIndex() {
	String[] result = state.goToIndex();
	if (result != null) {
	    updateFrame(result);
	}
    }
    
    /**
     * Preferences is never null when the toggle exists, because the constructor creates the toggle
     * only in that case.
     */
    private void autoRefresh() {
	if (preferences != null) {
	    preferences.putBoolean("autoShowContentModel", 
		autoRefreshToggle.isSelected());
	}
    }
    
    /**
     * The frame is hidden rather than disposed, so ShowContentModel's frame handle can bring it
     * back with ensureIsShowing.
     */
    private void close() {
	setVisible(false);
    }
    
    public void hyperlinkUpdate(HyperlinkEvent e) {
	// Only clicks are handled; entering or leaving a link is ignored. The link's raw href text is
	// passed to the state as a path.
	if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
	    String[] result = state.goTo(e.getDescription());
	    if (result != null) {
		updateFrame(result);
	    }
	}
    }
    
    private final Preferences preferences;
    
    private JButton backButton;
    private JButton forwardButton;
    private JButton indexButton;
    private JToggleButton autoRefreshToggle;
    
    private JEditorPane htmlPane;
        
    /**
     * Null until the first showContentModel call, and again whenever the element's document has no
     * state.
     */
    private ShowContentModelState state;
}
