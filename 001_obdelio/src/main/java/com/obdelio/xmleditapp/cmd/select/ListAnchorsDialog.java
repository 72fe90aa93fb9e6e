/*
 * Lists the anchors and links found in the document of a DocumentView and lets the user pick one,
 * either by typing in an autocompleting entry or by clicking rows of the list that the entry
 * drives. The user can then select the chosen element in the view, copy its target value, copy the
 * element as XML, or copy it as an inclusion reference. listAll binds the view, resets the buttons
 * and shows the dialog. A one-shot timer then runs loadTargets, which walks the document with
 * TargetLoader and builds four choice sets: anchors or links, each with or without included
 * content. The radio buttons and the checkbox choose among these sets through whichChoices, and
 * list selection events enable the command buttons.
 */
package com.obdelio.xmleditapp.cmd.select;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.AutoCompletion;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.ZebraRenderer;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.load.SimpleInclusionScheme;
import com.obdelio.xml.load.XInclusionScheme;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.Structure;
import com.obdelio.xml.xinclude.XIncludeScheme;
import com.obdelio.xmledit.cmd.include.CopyAsInclusion;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.NavigationHistory;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.linktype.Anchor;
import com.obdelio.xmleditapp.linktype.Link;
import com.obdelio.xmleditapp.linktype.LinkHandler;
import com.obdelio.xmleditapp.linktype.LinkType;
import com.obdelio.xmleditapp.linktype.RefList;
import com.obdelio.xmleditapp.linktype.StringList;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Listens to mouse clicks and selection changes on the target list; the action command strings set
 * on its widgets match the names of its public command methods.
 */
public class ListAnchorsDialog extends DialogBase 
    implements MouseListener, ListSelectionListener {

    public ListAnchorsDialog(Component owner) {
	super(owner, Msg.msg("LAD.listAnchors"), 39);
	
	initGlassPane();
    }

    /**
     * Lays out a grid: row 0 holds the two radio buttons and the checkbox, row 1 the list spanning
     * three columns, row 2 the entry and row 3 the hint. The command panel sits in column 3 and
     * spans the list and entry rows.
     */
    protected Component createForm() {
	JPanel panel = new JPanel(new GridBagLayout());
	GridBagConstraints constraints = new GridBagConstraints();
	constraints.anchor = GridBagConstraints.WEST;

	String withMnemonic;

//------------------------------------------------------------------------------

	withMnemonic = Msg.msg("LAD.anchors");
	anchorsToggle = new JRadioButton(DialogUtil.buttonLabel(withMnemonic));
	DialogUtil.setMnemonic(anchorsToggle, withMnemonic);
	// Anchors are shown by default; both radio buttons send "swapLists", so either choice rebuilds
	// the suggestions.
	anchorsToggle.setSelected(true);
	anchorsToggle.setActionCommand("swapLists");
	anchorsToggle.addActionListener(this);

	constraints.gridx = 0;
	constraints.gridy = 0;
	panel.add(anchorsToggle, DialogUtil.px(constraints));

	//

	withMnemonic = Msg.msg("LAD.links");
	linksToggle = new JRadioButton(DialogUtil.buttonLabel(withMnemonic));
	DialogUtil.setMnemonic(linksToggle, withMnemonic);
	linksToggle.setActionCommand("swapLists");
	linksToggle.addActionListener(this);

	constraints.gridx++;
	// The insets object is mutated in place, so these values carry into every later cell until
	// they are reset further down.
	constraints.insets.left = 5;
	panel.add(linksToggle, DialogUtil.px(constraints));
	
	//

	toggleGroup = new ButtonGroup();
	toggleGroup.add(anchorsToggle);
	toggleGroup.add(linksToggle);

//------------------------------------------------------------------------------
	
	withMnemonic = Msg.msg("LAD.skipInclusions") + "\u00b9";
	skipInclusionsToggle = new JCheckBox(DialogUtil.buttonLabel(withMnemonic));
	DialogUtil.setMnemonic(skipInclusionsToggle, withMnemonic);
	skipInclusionsToggle.setActionCommand("skipInclusions");
	skipInclusionsToggle.addActionListener(this);

	constraints.gridx++;
	constraints.anchor = GridBagConstraints.EAST;
	constraints.insets.right = 5;
	panel.add(skipInclusionsToggle, DialogUtil.px(constraints));

//------------------------------------------------------------------------------
	
	list = new JList<Object>();
	list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	list.setVisibleRowCount(20);
	list.setCellRenderer(new TargetRenderer());
	list.addMouseListener(this);
	// Selection changes drive button enabling in valueChanged; clicks drive mouseClicked.
	list.addListSelectionListener(this);

	JScrollPane scroll = DialogUtil.createScrollPane(list);

	constraints.gridx = 0;
	constraints.gridy++;
	constraints.gridwidth = 3;
	constraints.fill = GridBagConstraints.BOTH;
	constraints.weightx = 1;
	constraints.weighty = 1;
	constraints.insets.top = 5;
	constraints.insets.left = 0; // reset
	constraints.insets.right = 0; // reset
	constraints.anchor = GridBagConstraints.WEST;
	panel.add(scroll, DialogUtil.px(constraints));

	// Greedy beast.
	AWTUtil.setFocusable(scroll, false);

//------------------------------------------------------------------------------
	
	JPanel commandPanel = createCommandPane();	

	// gridx goes from 0 to 3, placing the commands right of the three-column list; gridheight 2
	// stretches them alongside the entry row too.
	constraints.gridx += 3;
	constraints.gridwidth = 1;
	constraints.gridheight = 2;
	constraints.fill = GridBagConstraints.NONE;
	constraints.weightx = 0;
	constraints.weighty = 0;
	constraints.insets.left = 5;
	constraints.anchor = GridBagConstraints.NORTH;
	panel.add(commandPanel, DialogUtil.px(constraints));

//------------------------------------------------------------------------------

	entry = new JTextField(40);
	entry.setActionCommand("selectTarget");
	entry.addActionListener(this);

	constraints.gridx = 0;
	constraints.gridy++;
	constraints.gridwidth = 3;
	constraints.gridheight = 1;
	constraints.fill = GridBagConstraints.HORIZONTAL;
	constraints.weightx = 1;
	constraints.insets.left = 0;
	constraints.anchor = GridBagConstraints.WEST;
	panel.add(entry, DialogUtil.px(constraints));

	// The entry filters the list as the user types; accepting a suggestion appends it, using the
	// KEY_STROKES2 keys.
	autoCompletion = new AutoCompletion(entry);
	autoCompletion.setList(list);
	autoCompletion.setAppendOnAccept(true);
	autoCompletion.setAppendKeyStrokes(AutoCompletion.KEY_STROKES2);

	// Hint text

	String hint = KeyEvent.getKeyText(
	    AutoCompletion.KEY_STROKES2[0].getKeyCode());
	hint = Msg.msg("LAD.autocompleteHint", hint);

	HintLabel label = new HintLabel(hint);

	constraints.gridy++;
	constraints.fill = GridBagConstraints.NONE;
	constraints.weightx = 0;
	constraints.insets.top = 2;
	panel.add(label, DialogUtil.px(constraints));

	return panel;
    }

    /**
     * Returns no pane; every button, the close button included, is built in createCommandPane
     * instead.
     */
    protected Component createButtonsPane(int flags,
    	GridBagConstraints constraints) {
	
	return null;
    }

    private JPanel createCommandPane() {
	JPanel panel = new JPanel(new GridBagLayout());
	GridBagConstraints constraints = new GridBagConstraints();
	constraints.fill = GridBagConstraints.HORIZONTAL;
	constraints.anchor = GridBagConstraints.NORTH;

	// Starting at -1 lets each pre-increment fill slots 0 to 4 in order: select, copy target,
	// copy, copy as reference, close. valueChanged and listAll address the buttons by these
	// indices, so the order must not change.
	int buttonIndex = -1;
	int row = 0;
	
//------------------------------------------------------------------------------

	dialogButtons = new JButton[5];
	
	dialogButtons[++buttonIndex] = 
	    createButton(Msg.msg("LAD.selectTarget"), "selectTarget");

	constraints.gridx = 0;
	constraints.gridy = row++;
	panel.add(dialogButtons[buttonIndex], DialogUtil.px(constraints));

//------------------------------------------------------------------------------
	
	copyAnchorTargetLabel = Msg.msg("LAD.copyAnchorTarget");
	copyLinkTargetLabel = Msg.msg("LAD.copyLinkTarget");

	dialogButtons[++buttonIndex] = 
	    createButton(copyAnchorTargetLabel, "copyTarget");

	constraints.gridy = row++;
	// A 20-pixel top inset separates the copy group from the select button; 5 is used inside the
	// group, and 20 again before close.
	constraints.insets.top = 20;
	panel.add(dialogButtons[buttonIndex], DialogUtil.px(constraints));
	
//------------------------------------------------------------------------------

	dialogButtons[++buttonIndex] = 
	    createButton(Msg.msg("LAD.copy"), "copy");

	constraints.gridy = row++;
	constraints.insets.top = 5;
	panel.add(dialogButtons[buttonIndex], DialogUtil.px(constraints));

//------------------------------------------------------------------------------

	dialogButtons[++buttonIndex] = 
	    createButton(Msg.msg("LAD.copyAsRef"), "copyAsReference");

	constraints.gridy = row++;
	panel.add(dialogButtons[buttonIndex], DialogUtil.px(constraints));

//------------------------------------------------------------------------------

	dialogButtons[++buttonIndex] = new JButton();
	DialogUtil.setCloseText(dialogButtons[buttonIndex]);
	dialogButtons[buttonIndex].setActionCommand("close");
	dialogButtons[buttonIndex].addActionListener(this);

	constraints.gridy = row++;
	constraints.insets.top = 20;
	panel.add(dialogButtons[buttonIndex], DialogUtil.px(constraints));

	return panel;
    }

    private JButton createButton(String labelWithMnemonic, String command) {
	JButton button = new JButton();
	setButtonLabel(button, labelWithMnemonic);
	button.setActionCommand(command);
	button.addActionListener(this);
	return button;
    }

    /**
     * A label containing a newline is turned into HTML so the button shows several lines. In that
     * case the mnemonic character is extracted separately and set only when it is nonzero, since
     * zero means the label has none.
     */
    private static final void setButtonLabel(JButton button, 
    	String labelWithMnemonic) {

	String label = DialogUtil.buttonLabel(labelWithMnemonic);
	boolean multiLine = label.indexOf('\n') >= 0;
	
	if (multiLine)
	    label = DialogUtil.multiLineToHTML(label);
	
	button.setText(label);

	// Optional mnemonic --------------------------------------------------

	if (multiLine) {
	    char mnemonic = DialogUtil.buttonMnemonic(labelWithMnemonic);
	    if (mnemonic != 0)
		button.setMnemonic(mnemonic);
	} else {
	    DialogUtil.setMnemonic(button, labelWithMnemonic);
	}
    }
    
//------------------------------------------------------------------------------

    public void mouseClicked(MouseEvent event) {
	// A single click copies the clicked row's text into the entry and refreshes the suggestions;
	// locationToIndex gives a negative index when there is no row to hit. A double click runs
	// selectTarget on the current selection.
	switch (event.getClickCount()) {
	case 1:
	    int index = list.locationToIndex(event.getPoint());
	    if (index >= 0) {
		Object obj = list.getModel().getElementAt(index);
		String text = AutoCompletion.toString(obj);
		if (text != null) {
		    autoCompletion.setEntry(text);
		    autoCompletion.suggest();
		}
	    }
	    break;

	case 2:
	    selectTarget();
	    break;
	}
    }

    public void mousePressed(MouseEvent event) {
    }

    public void mouseReleased(MouseEvent event) {
    }

    public void mouseEntered(MouseEvent event) {
    }

    public void mouseExited(MouseEvent event) {
    }

    /**
     * Intermediate events of a selection drag are ignored, so the buttons are updated once per
     * final selection.
     */
    public void valueChanged(ListSelectionEvent event) {
	if (event.getValueIsAdjusting())
	    return;

	Target target = (Target) list.getSelectedValue();
	boolean enabled = (target != null);

	dialogButtons[0].setEnabled(enabled); // "Select"
	dialogButtons[1].setEnabled(enabled); // "Copy Target"
	dialogButtons[2].setEnabled(enabled); // "Copy"

	// Copy-as-reference needs an inclusion scheme, an anchor target rather than a link, and an
	// element not provided by an inclusion, which are the same checks copyAsReference makes.
	// Short-circuiting keeps target from being dereferenced when it is null.
	dialogButtons[3].setEnabled(enabled && supportsInclusion && // "Copy as Ref"
	    target.anchor != null && target.element.lookupInclusion() == null);
    }

    public void swapLists(){
	if (linksToggle.isSelected()) {
	    setButtonLabel(dialogButtons[1], copyLinkTargetLabel);
	} else {
	    setButtonLabel(dialogButtons[1], copyAnchorTargetLabel);
	}

	AutoCompletion.Choices choices = whichChoices();

	// Strip the uniqueness suffix: './code.java[2]' becomes
	// './code.java'.

	String text = entry.getText().trim();
	// The pattern needs at least one character before the bracket, so an entry that is only "[2]"
	// is kept as is.
	if (text.matches(".+\\[\\d+\\]$")) {
	    text = text.substring(0, text.lastIndexOf('['));
	}

	autoCompletion.setChoices(choices);
	autoCompletion.setEntry(text);
	autoCompletion.suggest();
    }

    /**
     * Maps the two toggles to one of the four sets: links or anchors, each local-only when skip
     * inclusions is checked. All four sets are filled by loadTargets.
     */
    private AutoCompletion.Choices whichChoices()
    {
	AutoCompletion.Choices choices;

	if (linksToggle.isSelected()) {
	    if (skipInclusionsToggle.isSelected()) {
		choices = localLinkChoices;
	    } else {
		choices = allLinkChoices;
	    }
	} else {
	    if (skipInclusionsToggle.isSelected()) {
		choices = localAnchorChoices;
	    } else {
		choices = allAnchorChoices;
	    }
	}

	return choices;
    }
	
    /**
     * The preference is stored in a static field shared by every instance, so the next listAll
     * starts from it. The entry is cleared because the new set may not contain the old text.
     */
    public void skipInclusions() {
	preferSkipInclusions = skipInclusionsToggle.isSelected();

	AutoCompletion.Choices choices = whichChoices();
	autoCompletion.setChoices(choices);
	autoCompletion.setEntry("");
	autoCompletion.suggest();
    }
    
//------------------------------------------------------------------------------

    public void selectTarget() {
	// The selection, copy and reference commands all follow one pattern: accept the entry, read
	// the selected row, and do nothing when no row is selected.
	autoCompletion.acceptEntry();

	Target target = (Target) list.getSelectedValue();
	
	if (target != null) {
	    // The location is taken from the marks before selectShowNode moves them, so the history
	    // records where the user jumped from. It is recorded only when the view has a navigation
	    // history.
	    NavigationHistory.Location location = null;
	    
	    NavigationHistory navigator = docView.getCommandEnv().
		getNavigationHistory();
	    
	    if (navigator != null)
		location = NavigationHistory.locationFromMarks(
		    docView.getMarkManager());
	    
	    docView.selectShowNode(target.element);
	    
	    if (location != null)
		navigator.add(location);
	}
    }
    
//------------------------------------------------------------------------------

    public void copyTarget() {
	autoCompletion.acceptEntry();

	Target target = (Target) list.getSelectedValue();
	if (target != null) {
	    // The value copied is the anchor name, or the link label built by TargetLoader. Context
	    // listeners are told that the clipboard content changed.
	    docView.getXMLClipboard().set(target.value);
	    docView.notifyContextChangeListeners();
	}
    }
    
//------------------------------------------------------------------------------

    public void copy() {
	autoCompletion.acceptEntry();

	Target target = (Target) list.getSelectedValue();
	if (target != null) {
	    // The copy is the element's own XML markup, formatted against its document, rather than
	    // the target value.
	    Element element = target.element;
	    Node[] nodes = new Node[]{element};
	    String text = ElementEditor.formatNodes(nodes, 1, 
		element.getDocument());
	    
	    docView.getXMLClipboard().set(text);
	    docView.notifyContextChangeListeners();
	}
    }
    
//------------------------------------------------------------------------------

    public void copyAsReference(int commandModifiers) {
	autoCompletion.acceptEntry();

	Element element = null;

	Target target = (Target) list.getSelectedValue();
	if (target != null && target.anchor != null) {
	    element = target.element;

	    if (element.lookupInclusion() != null) {
		// Anchor is provided by an inclusion.
		element = null;
	    }
	}
	if (element == null)
	    return;

	String error = null;

	// Failures do not propagate: a missing scheme yields a message naming the element's XPath, and
	// any exception becomes its reason text, shown in a single error alert.
	SimpleInclusionScheme scheme = 
	    CopyAsInclusion.findInclusionScheme(
		element, element, docView);
	
	if (scheme == null) {
	    error = Msg.msg("LAD.noInclusionScheme", element.getXPath());
	} else {
	    boolean shiftDown = DialogUtil.wasShiftClick(commandModifiers);
	    
	    try {
		CopyAsInclusion.copyAsInclusion(
		    element, element, 
		    scheme,
		    shiftDown,
		    docView);
	    } catch (Exception e) {
		error = ThrowableUtil.reason(e);
	    }
	}

	if (error != null) {
	    Alert.showError(ListAnchorsDialog.this, error);
	}
    }
    
//------------------------------------------------------------------------------

    public void close() {
	// Hides the dialog first, then releases its window resources.
	setVisible(false);
	dispose();
    }

//------------------------------------------------------------------------------

    public void listAll(DocumentView docView) {
	// docView is kept because the command methods and the delayed loader read it after this call
	// returns.
	this.docView = docView;

	// Inclusion support is recomputed for each view passed in; it gates the copy-as-reference
	// button in valueChanged.
	supportsInclusion = false;

	SimpleInclusionScheme scheme = findInclusionScheme(docView);
	if (scheme != null) {
	    supportsInclusion = true;

	    if (scheme instanceof XIncludeScheme) {
		XIncludeScheme xscheme = (XIncludeScheme) scheme;

		// The tooltip is set only for an XInclude scheme that has copied attributes for multiple
		// instances.
		if (xscheme.getCopiedAttributesWhenMultipleInstances() != null) {
		    String toolTip = Msg.msg("LAD.copyAsRefToolTip");
		    if (toolTip.indexOf('\n') >= 0)
			toolTip = DialogUtil.multiLineToHTML(toolTip);
		    dialogButtons[3].setToolTipText(toolTip);
		}
	    }
	}

	// Select and the three copy buttons stay disabled until a row is selected; close, index 4, is
	// always usable.
	for (int i = 0; i < 4; ++i)
	    dialogButtons[i].setEnabled(false);

	getRootPane().setDefaultButton(dialogButtons[0]);

	pack();
	setLocationRelativeTo(dialogAnchor);
	entry.requestFocus();

	// ------------------------------------------------------------------

	// Load the targets once the dialog is shown.
	Timer timer = new Timer(250, new ActionListener() {
		public void actionPerformed(ActionEvent event) {
		    waitCursor(true);

		    try {
			loadTargets(ListAnchorsDialog.this.docView, 
			    preferSkipInclusions);
		    } finally {
			waitCursor(false);
		    }
		}
	    });

	timer.setRepeats(false);
    	timer.start();

	// ------------------------------------------------------------------

	setVisible(true);
    }

    /**
     * Returns null unless the document exists, has a source URL property and lists inclusion
     * schemes. Otherwise it returns the first scheme that is a SimpleInclusionScheme, or null if
     * none is.
     */
    private static final SimpleInclusionScheme findInclusionScheme
	(DocumentView docView) {
	Document document = docView.getDocument();

	if (document == null || 
	    !document.hasProperty(Constants.SOURCE_URL_PROPERTY))
	    return null;

	XInclusionScheme[] schemes = (XInclusionScheme[])
	    document.getProperty(Constants.XINCLUSION_SCHEMES_PROPERTY);

	if (schemes == null)
	    return null;

	for (XInclusionScheme scheme : schemes) {
	    if (scheme instanceof SimpleInclusionScheme)
		return (SimpleInclusionScheme) scheme;
	}

	return null;
    }

//------------------------------------------------------------------------------

    private JRadioButton anchorsToggle;
    private JRadioButton linksToggle;
    private String copyAnchorTargetLabel;
    private String copyLinkTargetLabel;
    private ButtonGroup toggleGroup;
    private JCheckBox skipInclusionsToggle;
    
    private JList<Object> list;
    private JTextField entry;
    private AutoCompletion autoCompletion;

    //--------------------------------------------------------------------------
    
    private DocumentView docView;
    private boolean supportsInclusion;
    
//------------------------------------------------------------------------------

    private static final class Target implements Comparable<Target> {
	public final Anchor anchor; // if null, is a link (this)
	public final Link link; // if null, is an anchor (this's target)

	//
	
	public final String value;
	public final Element element; // location of anchor
	public final boolean included; // value provided by inclusion

	public final String name; // user-visible name

	public Target(Anchor anchor, Link link,
	    String value, Element element, boolean included, String name) {
	    this.anchor = anchor;
	    this.link = link;

	    this.value = value;
	    this.element = element;
	    this.included = included;

	    this.name = name;
	}

	public String toString() {
	    return name;
	}

	public int compareTo(Target other) {
	    return name.compareTo(other.name);
	}
    };

//------------------------------------------------------------------------------

    private static final class TargetRenderer extends ZebraRenderer {

	/**
	 * Renders a Target as two HTML lines: its bold name, with a superscript one when it is
	 * included, then an indented, smaller line showing the element's tag and a description of up
	 * to 30. Other items pass through unchanged.
	 */
	public Component getListCellRendererComponent(JList<?> list,
	    Object item, int index, boolean selected,
	    boolean hasFocus) {
	    
	    // The grey colour is derived lazily from the first list's background and then reused for
	    // every cell.
	    if (infoFg == null) {
		Color color = list.getBackground();
		color = AWTUtil.editHSB(color, 240, .3f, -.6f, true);
		infoFg = AWTUtil.toHexString(color);
	    }

	    // ------------------------------------------------------------------
	    
	    if (item != null && item instanceof Target) {
		Target target = (Target) item;
		
		StringBuilder builder = new StringBuilder(256);
		builder.append("<html>");
			
		builder.append("<b>");
		XMLText.escapeXML(target.name, builder); // i.e. './code.java[2]'
		if (target.included) {
		    builder.append("&#xB9;");
		}
		builder.append("</b>");

		// ------------------------------------------------------------------
		
		builder.append("<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
		builder.append("<span style=\"font-size: 90%");
		// The grey colour is left out on selected rows so their text keeps the selection
		// foreground.
		if (!selected) {
		    builder.append("; color: "); builder.append(infoFg);
		}
		builder.append(";\">");

		Element el = target.element;

		builder.append("&lt;");
		XMLText.escapeXML(el.getName().format(false, el), builder);
		builder.append("&gt;");
		
		String description = el.getDescription(30);
		if (description != null) {
		    XMLText.escapeXML(description, builder);
		}

		builder.append("</span>");
		
		item = builder.toString();
	    }
	    
	    return super.getListCellRendererComponent(
		list, item, index, selected, hasFocus);
	}

	// ----------------------------------------------------------------------
	
	private String infoFg;
    };

//------------------------------------------------------------------------------

    private void loadTargets(DocumentView docView, boolean skipInclusions) {
	// Collects both kinds of target, sorts each by name, and builds all four choice sets. It then
	// sets up the checkbox and picks the initial set and entry from the view's selected element.
	Document document = docView.getDocument();

	ArrayList<Target> anchorTargetList = new ArrayList<Target>();
	ArrayList<Target> linkTargetList = new ArrayList<Target>();
	new TargetLoader().loadTargets(
	    document, anchorTargetList, linkTargetList);

	Target[] anchorTargets = new Target[anchorTargetList.size()];
	anchorTargetList.toArray(anchorTargets);

	if (anchorTargets.length > 1)
	    Arrays.sort(anchorTargets);

	//

	Target[] linkTargets = new Target[linkTargetList.size()];
	linkTargetList.toArray(linkTargets);

	if (linkTargets.length > 1)
	    Arrays.sort(linkTargets);

	// ------------------------------------------------------------------

	boolean minimal = AutoCompletion.getPreferMinimalChoices();

	// The user's preference for minimal choices decides the AutoCompletion choice class, the same
	// way for all four sets.
	allAnchorChoices = minimal ?
	    new AutoCompletion.MinimalChoices(anchorTargets) :
	    new AutoCompletion.SimpleChoices(anchorTargets);

	allLinkChoices = minimal ?
	    new AutoCompletion.MinimalChoices(linkTargets) :
	    new AutoCompletion.SimpleChoices(linkTargets);

	// ------------------------------------------------------------------

	Target[] localAnchors = new Target[anchorTargets.length];
	// Keeps only targets that are not included; for example, 5 anchors of which 2 are included
	// leave count 3, and the array is trimmed to 3.
	int count = 0;
	for (Target target : anchorTargets) {
	    if (!target.included)
		localAnchors[count++] = target;
	}
	if (count != localAnchors.length)
	    localAnchors = ArrayUtil.trimToSize(localAnchors, count);

	//

	Target[] localLinks = new Target[linkTargets.length];
	count = 0;
	for (Target target : linkTargets) {
	    if (!target.included)
		localLinks[count++] = target;
	}
	if (count != localLinks.length)
	    localLinks = ArrayUtil.trimToSize(localLinks, count);

	// ------------------------------------------------------------------

	localAnchorChoices = minimal ?
	    new AutoCompletion.MinimalChoices(localAnchors) :
	    new AutoCompletion.SimpleChoices(localAnchors);

	localLinkChoices = minimal ?
	    new AutoCompletion.MinimalChoices(localLinks) :
	    new AutoCompletion.SimpleChoices(localLinks);

	// ------------------------------------------------------------------

	if (localAnchors.length == anchorTargets.length &&
	    localLinks.length == linkTargets.length) {
	    skipInclusions = false;

	    skipInclusionsToggle.setSelected(false);
	    skipInclusionsToggle.setEnabled(false);
	} else {
	    skipInclusionsToggle.setSelected(skipInclusions);
	}

	//
	
	Target[] anchors;
	Target[] links;
	AutoCompletion.Choices anchorChoices; 
	AutoCompletion.Choices linkChoices; 

	if (skipInclusions) {
	    anchors = localAnchors;
	    links = localLinks;

	    anchorChoices = localAnchorChoices;
	    linkChoices = localLinkChoices;
	} else {
	    anchors = anchorTargets;
	    links = linkTargets;

	    anchorChoices = allAnchorChoices;
	    linkChoices = allLinkChoices;
	}

	// ------------------------------------------------------------------

	String entry = "";// The default!

	// The initial entry is chosen in order: an anchor located at the selected element, then a link
	// located at it, then a link that is an ancestor of it. For example, with the caret inside a
	// link labelled "a.xml#s1", the links toggle is selected and the entry is "a.xml#s1". With no
	// match, anchors are shown with an empty entry.
	Element selectedElement = docView.getSelectedElement(true);
	AutoCompletion.Choices choices = null;
	
	if (selectedElement != null) {
	    // Is selectedElement itself the location of some anchor? 
	    for (Target target : anchors) {
		if (target.element == selectedElement) {
		    entry = target.name;
		    choices = anchorChoices;
		    break;
		}
	    }

	    if (choices == null) {
		// Is selectedElement itself the location of some link?
		for (Target target : links) {
		    if (target.element == selectedElement) {
			entry = target.name;
			choices = linkChoices;
			break;
		    }
		}

		if (choices == null) {
		    // Is selectedElement a descendant of a link? 
		    // I.e. maybe it contains some cross-ref!
		    for (Target target : links) {
			if (target.element.isAncestorOf(selectedElement)) {
			    entry = target.name;
			    choices = linkChoices;
			    break;
			}
		    }
		}
	    }
	}

	if (choices == null) choices = anchorChoices;

	// The radio buttons are synced to the set just chosen so later swaps start from a consistent
	// state.
	anchorsToggle.setSelected(choices == anchorChoices);
	linksToggle.setSelected(choices == linkChoices);

	autoCompletion.setChoices(choices);
	autoCompletion.setEntry(entry);
	autoCompletion.suggest();
    }

    private AutoCompletion.Choices allAnchorChoices;
    private AutoCompletion.Choices allLinkChoices;

    private AutoCompletion.Choices localAnchorChoices;
    private AutoCompletion.Choices localLinkChoices;

    private static boolean preferSkipInclusions = false;

//------------------------------------------------------------------------------

    private static final class TargetLoader extends LinkHandler {
	private List<Target> anchorTargetList;
	private List<Target> linkTargetList;

	private URL docURL;

	/**
	 * Anchors and links have separate counters, so the same text can appear unsuffixed in both
	 * lists.
	 */
	private HashMap<String, Integer> uniqueAnchorTargetNames;
	private HashMap<String, Integer> uniqueLinkTargetNames;

	public void loadTargets(Document document, 
	    List<Target> anchorTargetList, List<Target> linkTargetList) {
	    this.anchorTargetList = anchorTargetList;
	    this.linkTargetList = linkTargetList;

	    docURL = document.getSourceURL();

	    //

	    this.uniqueAnchorTargetNames = new HashMap<String, Integer>();
	    this.uniqueLinkTargetNames = new HashMap<String, Integer>();

	    DocumentType docType = LinkHandler.getDocumentType(document);
	    
	    // 3 = scan anchors (2) and links (1).
	    traverse(document.getRootElement(), docType,
		LinkHandler.getLinkTypes(document), 3);

	    //

	    this.docURL = null;
	    
	    this.uniqueAnchorTargetNames = null;
	    this.uniqueLinkTargetNames = null;
	}

	protected Object handleLink(Element element, ElementType elementType, 
	    Structure structure, LinkType linkType, int scanFlags, 
	    RefList targets, StringList anchorNames, StringList errors) {
	    // Bit 2 requests anchors and bit 1 requests links, matching the flag value 3 passed to
	    // traverse.
	    boolean scanAnchors = ((scanFlags & 2) != 0);
	    boolean scanLinks = ((scanFlags & 1) != 0);

	    boolean included = false;
	    
	    if (scanAnchors || scanLinks) {
		// Whether the element comes from an inclusion is computed once per element and shared by
		// all its anchors and links.
		included = (element.lookupInclusion() != null);
	    }

	    // anchors ----------------------------------------------------------

	    if (scanAnchors) {
		// Only the first size entries of the backing array are valid; the array itself may be
		// longer.
		int size = anchorNames.size;
		String[] names = anchorNames.list;

		for (int i = 0; i < size; ++i) {
		    Anchor anchor = new Anchor(linkType, names[i]);
		    
		    String value = anchor.name;
		    String name = toUniqueName(value, uniqueAnchorTargetNames);
		    
		    anchorTargetList.add(new Target(anchor, null, 
			value, element, included, name));
		}
	    }

	    // links ------------------------------------------------------------

	    if (scanLinks) {
		int size = targets.size;
		Object[] values = targets.list;

		// The list holds pairs of a URL followed by a fragment string, so the loop steps by 2; a
		// size of 4 gives two links.
		for (int i = 0; i < size; i += 2) {
		    Link link = new Link(linkType, 
			(URL) values[i], (String) values[i + 1]);

		    URL url = link.url;
		    String label;
		    
		    // Label rules: a link into this document shows its fragment, or the root message when
		    // it has none. A link to another document shows its path relative to this one, with
		    // the fragment. A link without a URL shows its fragment alone.
		    if (url != null) {
			// html.doc#split_sect6-2.6 -> split_sect6-2.6

			if (url.equals(docURL)) {
			    if (link.ref != null) {
				label = link.ref;
			    } else {
				label = Msg.msg("LAD.root");
			    }
			} else {
			    if (link.ref != null)
				url = URLUtil.setFragment(url, link.ref);

			    if (docURL == null) { // To be on the safe side
				label = url.toExternalForm();
			    } else {
				label = URLUtil.getRawRelativePath(url, docURL);

				// html.doc may contain invalid characters!
				String tmp = URIComponent.decode(label);
				// When decoding the relative path gives the literal "???", the label becomes "???"
				// instead of the raw path.
				if ("???".equals(tmp)) {
				    label = "???";
				}
			    }
			}
		    } else {
			label = link.ref;
		    }

		    String value = label;
		    String name = toUniqueName(value, uniqueLinkTargetNames);
		    
		    Target target = new 
			Target(null, link, value, element, included, name);

		    linkTargetList.add(target);
		}
	    }

	    return null;
	}

	/**
	 * Counts occurrences of each base name in the map and suffixes repeats: the first "intro"
	 * stays "intro", the second becomes "intro[2]" and the third "intro[3]". swapLists strips this
	 * suffix when switching lists.
	 */
	private static String toUniqueName(String name, 
	    Map<String, Integer> map) {

	    Integer _count = map.get(name);

	    int count;
	    if (_count == null) {
		count = 1;
	    } else {
		count = _count.intValue() + 1;
	    }

	    map.put(name, count);

	    if (count > 1) {
		name = name + "[" + count + "]";
	    }

	    return name;
	}
    };
};
