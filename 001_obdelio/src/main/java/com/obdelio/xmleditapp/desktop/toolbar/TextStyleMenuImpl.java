/*
 * Builds and runs the text-style menu behind a toolbar toggle. initItems turns a button spec, or a
 * user override read from a system property, into the items array, and initMenu then builds a
 * popup of check-box items whose action command is the item index. Each press on the menu button
 * refreshes the check boxes: it looks up the current selection into the shared selectionInfo and
 * dry-runs ToggleTextStyle. Choosing an item runs the toggle for real and records it. The
 * Customize item edits the list, stores it back as the system property and in the active
 * configuration, and rebuilds items and popup.
 */
package com.obdelio.xmleditapp.desktop.toolbar;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.control.Command;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmledit.edit.CommandHistory;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.MacroRecorder;
import com.obdelio.xmleditapp.cmd.edit.ToggleTextStyle;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.PropertyInfo;
import com.obdelio.xmleditapp.config.ToolBarInfo;
import com.obdelio.xmleditapp.desktop.App;
import com.obdelio.xmleditapp.desktop.Editor;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Serves as action listener both for the popup items and for the owning tool's toggle button, so
 * actionPerformed receives events from either source.
 */
final class TextStyleMenuImpl
	implements ActionListener
{
    /**
     * Owning tool, told when a toggle fails and when the menu has been customized.
     */
    public final TextStyleTool tool;

    // Public read-write properties.
    // ----------------------------------------------------------------------

    public boolean popupAtLeft;
    /**
     * Null disables customization; initItems also clears it when the button spec has no menu.
     */
    public String customizationId;

    // Read-only.
    // ----------------------------------------------------------------------
    
    private String customizationPropName; // e.g. toolbar.CustomId
    /**
     * Button spec as configured before any override; it is the editor's reference list and is used
     * to detect that a customization equals the stock menu.
     */
    private ToolBarInfo.ButtonSpec stockButtonSpec;
    /**
     * One entry per non-separator menu entry, in menu order, so index i is the i-th check box of
     * the popup, not the i-th menu spec.
     */
    public TextStyleItem[] items;

    /**
     * Filled by updateSelectionInfo and read afterwards by the caller; every lookup clears it
     * first, so its contents belong to the latest call only.
     */
    public ToggleTextStyle.SelectionInfo selectionInfo;
    /**
     * Set by the owning tool; every selection lookup and customize dereference it.
     */
    public App app;

    private JButton menuButton;
    private JPopupMenu popupMenu;

    /**
     * Reusable one-element array that lets the single-style updateSelectionInfo call the array
     * overload without allocating.
     */
    private ToggleTextStyle.TextStyle[] textStyles1 = 
	new ToggleTextStyle.TextStyle[1];

    // Constructor.
    // ----------------------------------------------------------------------

    public TextStyleMenuImpl(TextStyleTool tool) 
    {
	this.tool = tool;
	this.selectionInfo = new ToggleTextStyle.SelectionInfo();
    }

    // ----------------------------------------------------------------------

    public ToolBarInfo.ButtonSpec initItems(ToolBarInfo.ButtonSpec buttonSpec,
					    Configuration config,
					    CommandEnv commandEnv)
    {
	// Without a menu there is nothing to customize, so customization is turned off.
	if (buttonSpec.menu == null) {
	    customizationId = null;
	}

	if (customizationId != null) {
	    ToolBarInfo.MenuItemSpec[] spec;

	    // The property name is the configuration name, a dot and the id, e.g. configuration cfg
	    // and id Styles give cfg.Styles.
	    StringBuilder buf = new StringBuilder(config.getName());
	    buf.append('.');
	    buf.append(customizationId);
	    customizationPropName = buf.toString(); 

	    stockButtonSpec = buttonSpec;

	    spec = toMenuSpec(customizationPropName, commandEnv);
	    if (spec != null) {
		// Copy before replacing the menu so the stock spec kept above stays unchanged.
		buttonSpec = buttonSpec.copy();
		buttonSpec.menu = spec;
	    }
	}

	// Returns the spec actually used; initMenu must receive this one so the popup lines up with
	// items.
	items = createItems(buttonSpec);
	return buttonSpec;
    }

    /**
     * Non-blank trimmed lines pair up as label then parameter, and a pair where either line is "-"
     * yields a separator with a null label. For "Bold\nB\n-\n-\nItalic\nI" the 6 lines give an
     * array of 3 holding Bold/B, a separator and Italic/I, with count 2. Returns null when the
     * property is absent or holds no real item, so the stock menu is kept.
     */
    private static ToolBarInfo.MenuItemSpec[] toMenuSpec(String customizationId,
							 CommandEnv commandEnv)
    {
	String customization = commandEnv.getSystemProperty(customizationId);
	if (customization != null) {
	    String[] lines = StringUtil.split(customization, '\n');

	    int n = lines.length;
	    // At most n/2 pairs fit because each takes two lines; blank lines only lower the number,
	    // and a trailing unpaired label is dropped.
	    ToolBarInfo.MenuItemSpec[] spec = 
		new ToolBarInfo.MenuItemSpec[n/2];
 	    int specIndex = 0;
	    int count = 0;

	    String label = null;

	    for (int i = 0; i < n; ++i) {
		String line = lines[i].trim();

		if (line.length() == 0) {
		    continue;
		}

		if (label == null) {
		    label = line;
		} else {
		    ToolBarInfo.MenuItemSpec item;

		    item = new ToolBarInfo.MenuItemSpec();

		    // A menu separator ? 
		    if (!"-".equals(label) && !"-".equals(line)) {
			item.label = label;
			item.commandParameter = line;

			++count;
		    }

		    label = null;

		    spec[specIndex++] = item;
		}
	    }

	    if (count == 0) {
		return null;
	    }

	    // Shrinks the array when blank lines produced fewer pairs than n/2.
	    if (specIndex != spec.length) {
		spec = ArrayUtil.trimToSize(spec, specIndex);
	    }

	    return spec;
	} else {
	    return null;
	}
    }

    /**
     * Maps menu specs to items, skipping separators; a parameter that is absent or that fromString
     * does not recognize falls back to the UNKNOWN style, and the tooltip is
     * ToggleTextStyle.getLabel of the label. Without a menu, one item is built from the button
     * itself, using its tooltip as label.
     */
    private static TextStyleItem[] createItems(ToolBarInfo.ButtonSpec buttonSpec)
    {
	TextStyleItem[] items;

	if (buttonSpec.menu != null) {
	    items = new TextStyleItem[buttonSpec.menu.length];
	    int count = 0;

	    for (ToolBarInfo.MenuItemSpec spec : buttonSpec.menu) {
		if (spec.label != null) {
		    TextStyleItem item = new TextStyleItem();
		    if (spec.commandParameter != null) {
			item.textStyle = 
			    ToggleTextStyle.TextStyle.fromString(
				spec.commandParameter);
		    }
		    if (item.textStyle == null) {
			item.textStyle = ToggleTextStyle.TextStyle.fromString(
			    "UNKNOWN");
		    }

		    item.icon = spec.icon;

		    item.label = spec.label;
		    if (item.label == null) {
			item.label = item.textStyle.toString();
		    }

		    item.toolTip = ToggleTextStyle.getLabel(item.label);

		    items[count++] = item;
		} // Else: separator.
	    }

	    // Separators left unused slots at the end.
	    if (count != items.length) {
		items = ArrayUtil.trimToSize(items, count);
	    }
	} else {
	    items = new TextStyleItem[1];

	    TextStyleItem item = new TextStyleItem();
	    if (buttonSpec.commandParameter != null) {
		item.textStyle = ToggleTextStyle.TextStyle.fromString(
		    buttonSpec.commandParameter);
	    }
	    if (item.textStyle == null) {
		item.textStyle = ToggleTextStyle.TextStyle.fromString(
		    "UNKNOWN");
	    }

	    item.icon = buttonSpec.icon;

	    item.label = buttonSpec.toolTip;
	    if (item.label == null) {
		item.label = item.textStyle.toString();
	    }

	    item.toolTip = ToggleTextStyle.getLabel(item.label);

	    items[0] = item;
	}

	return items;
    }

    // ----------------------------------------------------------------------

    public void initMenu(ToolBarInfo.ButtonSpec buttonSpec,
			 JButton menuButton)
    {
	this.menuButton = menuButton;

	popupMenu = new JPopupMenu();
	// Must run after initItems, since resetMenu indexes into items.
	resetMenu(buttonSpec);
    }

    /**
     * Rebuilds the popup from scratch, so it also serves after customization.
     */
    private void resetMenu(ToolBarInfo.ButtonSpec buttonSpec)
    {
	popupMenu.removeAll();

	if (buttonSpec.menu != null) {
	    int count = 0;

	    for (ToolBarInfo.MenuItemSpec spec : buttonSpec.menu) {
		// No label means separator.
		if (spec.label == null) {
		    popupMenu.addSeparator();
		} else {
		    // count advances only on labelled entries, keeping the check-box order aligned with
		    // items.
		    addMenuItem(count++, popupMenu);
		}
	    }
	} else {
	    addMenuItem(0, popupMenu);
	}

	// The Customize item goes last, after its own separator; toMenuSpec(JPopupMenu, ...) relies on
	// these two trailing components.
	if (customizationId != null) {
	    addCustomizeMenuItem(popupMenu);
	}

	// The previous ShowPopupMenu is removed before adding a new one, so repeated resets leave one
	// listener, and the new one measures the rebuilt popup.
	MouseListener[] ls = menuButton.getMouseListeners();
	for (MouseListener l : ls) {
	    if (l instanceof ShowPopupMenu) {
		menuButton.removeMouseListener(l);
		break;
	    }
	}

	menuButton.addMouseListener(new ShowPopupMenu());
    }

    private void addMenuItem(int index, JPopupMenu menu)
    {
	JCheckBoxMenuItem mi = new JCheckBoxMenuItem();

	TextStyleItem item = items[index];

	if (item.icon != null) {
	    mi.setIcon(item.icon);
	}

	mi.setText(item.label);
	mi.addActionListener(this);
	// actionPerformed parses this index string back to pick the item.
	mi.setActionCommand(Integer.toString(index));

	menu.add(mi);
    }

    private void addCustomizeMenuItem(JPopupMenu menu)
    {
	menu.addSeparator();

	JMenuItem mi = new JMenuItem(Msg.msg("TSMI.customize"));
	mi.setFont(AWTUtil.pxDeriveFont(mi.getFont(), Font.PLAIN, -1));
	mi.addActionListener(this);
	// A non-numeric command, so actionPerformed tells it apart from item indices.
	mi.setActionCommand("customize");
	menu.add(mi);
    }

    /**
     * Refreshes every check box from the current selection on mouse press, then shows the popup.
     */
    private final class ShowPopupMenu
	extends MouseAdapter
    {
	private final int popupMenuWidth;

	public ShowPopupMenu() 
	{
	    // The width is taken once at construction, which is why resetMenu installs a fresh
	    // listener after each rebuild.
	    if (popupAtLeft) {
		popupMenuWidth = 
		    popupMenu.getPreferredSize().width;
	    } else {
		popupMenuWidth = 0;
	    }
	}

	@Override
	public void mousePressed(MouseEvent e) 
	{
	    int itemIndex = 0;
	    int count = popupMenu.getComponentCount();

	    for (int i = 0; i < count; ++i) {
		Component comp = popupMenu.getComponent(i);
		// Separators and the Customize item are skipped, so the n-th check box is refreshed with
		// items[n].
		if (comp instanceof JCheckBoxMenuItem) {
 		    updateMenuItem((JCheckBoxMenuItem) comp,
				   items[itemIndex].textStyle);
		    ++itemIndex;
		}
	    }

	    // With popupAtLeft the popup's right edge lines up with the button's right edge, e.g.
	    // button width 20 and popup width 150 give x = -130; otherwise the left edges align. The
	    // popup opens just below the button.
	    popupMenu.show(menuButton, 
		popupAtLeft ? menuButton.getWidth()-popupMenuWidth : 0,
		menuButton.getHeight());
	}
    }

    /**
     * A check box is ticked when the lookup found a target element for its style and enabled when
     * a dry run (first argument true) reports done; both stay false when no view or lookup is
     * available.
     */
    private void updateMenuItem(JCheckBoxMenuItem menuItem, 
				ToggleTextStyle.TextStyle textStyle)
    {
	boolean selected = false;
	boolean enabled = false;

	DocumentView view = updateSelectionInfo(textStyle);
	if (view != null) {
	    selected = (selectionInfo.targetElement != null);
	    enabled = CommandResult.isDone(
		ToggleTextStyle.execute(true, view, textStyle, 
					selectionInfo));
	}

	menuItem.setEnabled(enabled);
	menuItem.setSelected(selected);
    }

    public void actionPerformed(ActionEvent ev)
    {
	String cmd = ev.getActionCommand();

	if ("customize".equals(cmd)) {
	    customize();
	    return;
	}

   	// Non-numeric or out-of-range commands leave an index the check below rejects, so nothing
   	// happens.
   	int index = -1;

	if (cmd != null) {
	    try {
		index = Integer.parseInt(cmd);
	    } catch (NumberFormatException ex) {
		// Impossible.
	    }
	}

	if (index >= 0 && index < items.length) {
	    ToggleTextStyle.TextStyle textStyle = items[index].textStyle;

	    DocumentView view = updateSelectionInfo(textStyle);
	    if (view != null) {
		// false requests a real run, unlike the dry runs that set enabled states.
		CommandResult result = ToggleTextStyle.execute(false, 
							       view, textStyle, 
							       selectionInfo);
		if (CommandResult.isDone(result)) {
		    useCommandResult(result, view);
		} else {
		    // The event is passed on so the tool can tell which control was used.
		    tool.toggleActionFailed(ev);
		}
	    }
	}
    }

    /**
     * Records only results whose details are a two-string array of parameter and info. The entry
     * goes into the command history under the registered toggleTextStyle command and to the macro
     * recorder when one exists. Context listeners are notified only if a history entry was added.
     */
    private static void useCommandResult(CommandResult result, 
					 DocumentView view)
    {
	if (result.details != null && result.details instanceof String[] &&
	    ((String[]) result.details).length == 2) {

	    String param = ((String[]) result.details)[0];
	    String info = ((String[]) result.details)[1];

	    Command cmd = view.getCommandRegistry().getCommand("toggleTextStyle");

	    if (cmd != null && cmd instanceof ToggleTextStyle) {
		boolean recorded = false;

		CommandHistory ch = view.getCommandHistory();

		if (ch != null) {
		    ch.addEntry(cmd, param, info);
		    recorded = true;
		}

		MacroRecorder mr = view.getMacroRecorder();

		if (mr != null) {
		    mr.record(cmd, param);
		}

		if (recorded) {
		    view.notifyContextChangeListeners();
		}
	    }
	}
    }

    // ----------------------------------------------------------------------

    // Returns the active view if its selection could be looked up,
    // null otherwise.
    public DocumentView updateSelectionInfo(ToggleTextStyle.TextStyle textStyle)
    {
	textStyles1[0] = textStyle;
	return updateSelectionInfo(textStyles1);
    }

    public DocumentView updateSelectionInfo(ToggleTextStyle.TextStyle[] textStyles)
    {
	DocumentView result = null;

	// Cleared first so a failed lookup leaves no data from the previous call.
	selectionInfo.clear();

	DocumentView view = app.getActiveXMLDocumentView();
	if (view != null) {
	    MarkManager mm = view.getMarkManager();
	    if (mm != null) {
		// lookup fills selectionInfo for the given styles; a false result makes the method return
		// null even though a view exists.
		if (selectionInfo.lookup(mm, textStyles)) {
		    result = view;
		}
	    }
	}

	return result;
    }

    // ----------------------------------------------------------------------

    private void customize()
    {
	// Rebuilds the current list from the popup as the editor's starting point.
	ToolBarInfo.MenuItemSpec[] oldMenuSpec = 
	    toMenuSpec(popupMenu, items);

	TextStyleListEditor editor = 
	    new TextStyleListEditor(app.getFrameHost());

	Document doc = null;
	DocumentView view = app.getActiveXMLDocumentView();
	if (view != null) {
	    doc = view.getDocument();
	}

	// With no document in an active view, edit is never called and nothing changes.
	if (doc == null) {
	    return;
	}

	CommandEnv commandEnv = app.getCommandEnv();

	ToolBarInfo.MenuItemSpec[] newMenuSpec = editor.edit(oldMenuSpec,
	    stockButtonSpec.menu, doc, commandEnv);

	// A null result, or a list that is equal after quote normalization, leaves menu and property
	// untouched.
	if (newMenuSpec == null || sameMenuSpec(oldMenuSpec, newMenuSpec)) {
	    return;
	}

	customizeMenu(newMenuSpec, commandEnv);
    }

    /**
     * One spec per component before the trailing separator and Customize item, so separators get a
     * spec with null label and parameter. Only customize calls this, and it is reachable only
     * through the Customize item, so those two components are present.
     */
    private static ToolBarInfo.MenuItemSpec[] toMenuSpec(
	JPopupMenu menu, TextStyleItem[] items)
    {
	// Last two components are separator + "Customize..." menu item.
	int n = menu.getComponentCount() - 2;
	ToolBarInfo.MenuItemSpec[] menuSpec = new ToolBarInfo.MenuItemSpec[n];
	int itemIndex = 0;

 	for (int i = 0; i < n; ++i) {
	    Component comp = menu.getComponent(i);

	    ToolBarInfo.MenuItemSpec spec = new ToolBarInfo.MenuItemSpec();
	    menuSpec[i] = spec;

	    if (comp instanceof JCheckBoxMenuItem) {
		TextStyleItem item = items[itemIndex++]; 

		spec.label = item.label;
		spec.commandParameter = item.textStyle.toString();
	    } // Else: separator.
	}

	return menuSpec;
    }

    /**
     * Compares lengths, labels and quote-normalized parameters pairwise, so lists differing only
     * in single versus double attribute quotes count as equal.
     */
    private static boolean sameMenuSpec(ToolBarInfo.MenuItemSpec[] menuSpec1, 
					ToolBarInfo.MenuItemSpec[] menuSpec2)
    {
	int n = menuSpec1.length;
	if (menuSpec2.length != n) {
	    return false;
	}

	for (int i = 0; i < n; ++i) {
	    ToolBarInfo.MenuItemSpec spec1 = menuSpec1[i];
	    ToolBarInfo.MenuItemSpec spec2 = menuSpec2[i];

	    if (!ObjectUtil.equals(spec1.label, spec2.label)) {
		return false;
	    }

	    String cmdParam1 = spec1.commandParameter;
	    if (cmdParam1 != null) {
		cmdParam1 = normalizeAttrQuotes(cmdParam1);
	    }

	    String cmdParam2 = spec2.commandParameter;
	    if (cmdParam2 != null) {
		cmdParam2 = normalizeAttrQuotes(cmdParam2);
	    }

	    if (!ObjectUtil.equals(cmdParam1, cmdParam2)) {
		return false;
	    }
	}

	return true;
    }

    private static String normalizeAttrQuotes(String params)
    {
	if (params.endsWith("']")) {
	    int q = params.indexOf("='");
	    if (q >= 0) {
		char[] newParams = params.toCharArray();
	    
		newParams[q+1] = '"';
		newParams[newParams.length-2] = '"';

		params = new String(newParams);
	    }
	}

	return params;
    }

    // ----------------------------------------------------------------------

    private void customizeMenu(ToolBarInfo.MenuItemSpec[] newMenuSpec,
			       CommandEnv commandEnv)
    {
	// A list equal to the stock menu counts as a reset: the stock array is used, and the stored
	// override is removed instead of written.
	boolean reset = sameMenuSpec(newMenuSpec, stockButtonSpec.menu);
	ToolBarInfo.ButtonSpec bs;

	if (reset) {
	    newMenuSpec = stockButtonSpec.menu;
	}

	bs = stockButtonSpec.copy();
	bs.menu = newMenuSpec;

	// items must be rebuilt before resetMenu, which indexes into it, and before the tool reads it
	// in menuCustomized.
	items = createItems(bs);

	resetMenu(bs);

	tool.menuCustomized();

	String customization;

	if (reset) {
	    customization = null;
	    commandEnv.setSystemProperty(customizationPropName, null);
	} else {
	    // Written in the format toMenuSpec(String, ...) parses: label and parameter lines joined
	    // by newlines, with a "-" pair per separator, e.g. Bold/B then a separator give
	    // "Bold\nB\n-\n-". Entries missing a label or a parameter are written as separators.
	    StringBuilder buf = new StringBuilder();

	    int count = newMenuSpec.length;

	    for (int i = 0; i < count; ++i) {
		ToolBarInfo.MenuItemSpec e = newMenuSpec[i];

		if (i > 0) {
		    buf.append('\n');
		}

		if (e.label != null && e.commandParameter != null) {
		    buf.append(e.label);
		    buf.append('\n');
		    buf.append(e.commandParameter);
		} else {
		    buf.append("-\n-");
		}
	    }

	    customization = buf.toString();
	    commandEnv.setSystemProperty(customizationPropName, customization);
	}

	storeCustomizationProperty(customization);
    }

    /**
     * Mirrors the property into the active editor's configuration under its "property" element,
     * removing the entry and dropping an emptied element on reset, then asks the app to store the
     * configuration. Throws IllegalStateException when there is no active editor or its document
     * has no configuration.
     */
    private void storeCustomizationProperty(String customization)
    {
	Configuration config = null;

	Editor activeEditor = app.getActiveXMLEditor();
	if (activeEditor != null) {
	    config = activeEditor.getOpenedDocument().getConfiguration();
	}

	if (config == null) {
	    throw new IllegalStateException("no usable active configuration");
	}

	PropertyInfo info = (PropertyInfo) config.get("property");

	if (customization == null) {
	    if (info != null) {
		info.remove(customizationPropName);
		if (info.size() == 0) {
		    config.remove("property");
		}
	    }
	} else {
	    if (info == null) {
		info = (PropertyInfo) config.add("property");
	    }
	    info.put(customizationPropName, customization);
	}

	app.storeCustomizedConfiguration(config);
    }
}
