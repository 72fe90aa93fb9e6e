/*
 * Modal dialog for keyboard shortcuts: getShortcut fills a list with the existing shortcuts and a
 * combo box with the command names of the history, shows the dialog, and returns the Shortcut
 * built by ok, or null. A key pressed in the shortcut field becomes the new one-key trigger
 * through recordKey, which warns when the list already binds it. Picking a history entry copies
 * its parameter through fillParameter, and removing a user shortcut goes through the
 * ShortcutRemover before the entry leaves the list. Shortcut values compare, hash and sort by
 * their key sequence alone.
 */
package com.obdelio.xmleditapp.desktop.custom;

import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.helperapps.HelperApplications;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xmledit.control.BindingBase;
import com.obdelio.xmledit.control.CommandEntry;
import com.obdelio.xmledit.control.CommandMenuSpec;
import com.obdelio.xmledit.control.CommandRegistry;
import com.obdelio.xmledit.control.UserInput;
import com.obdelio.xmleditapp.cmd.macro.MacroCommand;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.net.URL;
import java.util.Arrays;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * Lists the keyboard shortcuts and lets the user bind a new one to a command, typed or picked in
 * the command history. A shortcut added by the user, that is, not a default one, may be removed.
 */
public final class AddKeyboardShortcutDialog extends DialogBase
{
    /**
     * Removes a shortcut from the configuration; returns false if this is not possible.
     */
    public interface ShortcutRemover
    {
	/**
	 * Returns true when the shortcut was removed, in which case the dialog also drops it from its
	 * list.
	 */
	boolean removeShortcut(Shortcut shortcut);
    }

    /**
     * A key sequence and what it triggers: a command with its parameter, a menu or, for reserved
     * keys, a menu item. Two shortcuts having the same key sequence are equal.
     */
    public static final class Shortcut implements Comparable<Shortcut>
    {
	public final UserInput[] userInputs;
	public final boolean isDefault;
	/**
	 * The key sequence is reserved by a menu item or a menu accelerator.
	 */
	public final boolean isReserved;
	public final String menuItemLabel;
	public final CommandMenuSpec menuSpec;
	public final String commandName;
	public final String commandParameter;
	/**
	 * Not null when commandName is a macro to be registered along with the binding.
	 */
	public final MacroCommand macroCommand;

	public Shortcut(UserInput[] userInputs, boolean isDefault, boolean isReserved,
			String menuItemLabel)
	{
	    this(userInputs, isDefault, isReserved, menuItemLabel, null, null, null);
	}

	public Shortcut(UserInput[] userInputs, boolean isDefault, boolean isReserved,
			CommandMenuSpec menuSpec)
	{
	    this(userInputs, isDefault, isReserved, null, menuSpec, null, null);
	}

	public Shortcut(UserInput[] userInputs, boolean isDefault, boolean isReserved,
			String commandName, String commandParameter)
	{
	    this(userInputs, isDefault, isReserved, null, null, commandName,
		 commandParameter);
	}

	/**
	 * Each public constructor fills one kind of target and leaves the others null; getDescription
	 * tests them in the order menu item, menu, command.
	 */
	private Shortcut(UserInput[] userInputs, boolean isDefault, boolean isReserved,
			 String menuItemLabel, CommandMenuSpec menuSpec,
			 String commandName, String commandParameter)
	{
	    this.userInputs = userInputs;
	    this.isDefault = isDefault;
	    this.isReserved = isReserved;
	    this.menuItemLabel = menuItemLabel;
	    this.menuSpec = menuSpec;
	    this.commandName = commandName;
	    this.commandParameter = commandParameter;
	    this.macroCommand = null;
	}

	public String getTrigger()
	{
	    return BindingBase.toString(userInputs);
	}

	public String getDescription()
	{
	    if (menuItemLabel != null)
		return Msg.msg("AKSD.menuItem", menuItemLabel);
	    if (menuSpec != null)
		return Msg.msg("AKSD.menu", menuSpec.label == null ? "" : menuSpec.label);
	    if (commandParameter != null)
		return commandName + " " + commandParameter;
	    return commandName;
	}

	public String toString()
	{
	    String s = getTrigger() + "  \u2192  " + getDescription();
	    // Shortcuts added by the user are marked by wrapping the whole line in the
	    // AKSD.userShortcut message.
	    return isDefault ? s : Msg.msg("AKSD.userShortcut", s);
	}

	/**
	 * Orders by trigger text, so two equal shortcuts, sharing their key sequence, also compare as
	 * 0.
	 */
	public int compareTo(Shortcut other)
	{
	    return getTrigger().compareTo(other.getTrigger());
	}

	public boolean equals(Object other)
	{
	    // Two shortcuts on the same keys are equal even when they trigger different commands,
	    // which lets the list model's removeElement locate an entry by its keys.
	    return (other instanceof Shortcut) &&
		Arrays.equals(userInputs, ((Shortcut) other).userInputs);
	}

	public int hashCode()
	{
	    return Arrays.hashCode(userInputs);
	}
    }

    /**
     * Returns the name of the command aliasing the macro triggered by userInputs, for example
     * "shortcut_ctrl_F5".
     */
    public static String userInputsToMacroName(UserInput[] userInputs)
    {
	String trigger = BindingBase.toString(userInputs);
	StringBuilder name = new StringBuilder("shortcut_");
	// Each character of the trigger text that is not a letter or digit becomes an underscore, so a
	// trigger text ctrl+shift+A would give shortcut_ctrl_shift_A.
	for (int i = 0; i < trigger.length(); ++i) {
	    char c = trigger.charAt(i);
	    name.append(Character.isLetterOrDigit(c) ? c : '_');
	}
	return name.toString();
    }

    // -----------------------------------------------------------------------

    private final URL documentationBaseURL;
    private final ShortcutRemover remover;

    private DefaultListModel<Shortcut> listModel;
    private JList<Shortcut> list;
    private JButton removeButton;
    private JTextField triggerField;
    private JComboBox<String> commandCombo;
    private JTextField parameterField;
    private JLabel problem;

    private Shortcut[] shortcuts;
    private UserInput[] newTrigger;
    private Shortcut result;

    public AddKeyboardShortcutDialog(Component owner, String title,
				     URL documentationBaseURL, ShortcutRemover remover)
    {
	super(owner, title, true);
	this.documentationBaseURL = documentationBaseURL;
	this.remover = remover;
	initialize(owner, OK_CANCEL_BUTTONS | RESIZABLE);
    }

    protected Component createForm()
    {
	JPanel form = new JPanel(DialogUtil.pxBorderLayout(5, 5));

	listModel = new DefaultListModel<Shortcut>();
	list = new JList<Shortcut>(listModel);
	list.setVisibleRowCount(12);
	// Only user shortcuts can be removed, so the button stays disabled for defaults and when
	// nothing is selected.
	list.addListSelectionListener(e -> {
	    Shortcut s = list.getSelectedValue();
	    removeButton.setEnabled(s != null && !s.isDefault);
	});
	JPanel top = new JPanel(DialogUtil.pxBorderLayout(5, 5));
	top.add(new JScrollPane(list), BorderLayout.CENTER);
	removeButton = new JButton(Msg.msg("AKSD.remove"));
	removeButton.setEnabled(false);
	removeButton.addActionListener(e -> removeSelected());
	JPanel topButtons = new JPanel(new BorderLayout());
	topButtons.add(removeButton, BorderLayout.NORTH);
	JButton docButton = new JButton(Msg.msg("AKSD.commandDocumentation"));
	docButton.addActionListener(e -> {
	    // The button does nothing when no documentation URL was given.
	    if (documentationBaseURL != null)
		HelperApplications.invokeDefaultViewer(documentationBaseURL, this);
	});
	topButtons.add(docButton, BorderLayout.SOUTH);
	top.add(topButtons, BorderLayout.EAST);
	form.add(top, BorderLayout.CENTER);

	JPanel bottom = new JPanel(new GridBagLayout());
	GridBagConstraints c = new GridBagConstraints();
	c.insets.top = c.insets.bottom = c.insets.left = c.insets.right = 2;
	c.anchor = GridBagConstraints.WEST;

	triggerField = new JTextField(20);
	// Not editable, so typed characters do not appear; the text is set from the recorded key
	// instead.
	triggerField.setEditable(false);
	// Turning off focus traversal keys lets Tab and Shift+Tab reach the key listener and be
	// recorded as shortcuts.
	triggerField.setFocusTraversalKeysEnabled(false);
	triggerField.addKeyListener(new KeyAdapter() {
	    public void keyPressed(KeyEvent e) {
		recordKey(e);
	    }
	});
	addRow(bottom, c, 0, "AKSD.shortcut", triggerField);

	commandCombo = new JComboBox<String>();
	commandCombo.setEditable(true);
	// Runs when an item is picked or an edit is committed; fillParameter reacts only to items of
	// the list.
	commandCombo.addActionListener(e -> fillParameter());
	addRow(bottom, c, 1, "AKSD.command", commandCombo);

	parameterField = new JTextField(20);
	addRow(bottom, c, 2, "AKSD.parameter", parameterField);

	problem = new JLabel(" ");
	c.gridx = 0;
	c.gridy = 3;
	// The problem label spans both columns; addRow sets gridwidth back to 1 for any row.
	c.gridwidth = 2;
	bottom.add(problem, DialogUtil.px(c));

	form.add(bottom, BorderLayout.SOUTH);
	return form;
    }

    private static void addRow(JPanel panel, GridBagConstraints c, int row,
			       String labelKey, Component field)
    {
	c.gridy = row;
	c.gridx = 0;
	c.gridwidth = 1;
	c.weightx = 0;
	c.fill = GridBagConstraints.NONE;
	panel.add(new JLabel(Msg.msg(labelKey)), DialogUtil.px(c));
	c.gridx = 1;
	c.weightx = 1;
	c.fill = GridBagConstraints.HORIZONTAL;
	panel.add(field, DialogUtil.px(c));
    }

    // Keeps the history entries, so that picking one fills the parameter too.
    private CommandEntry[] history;

    /**
     * Returns the shortcut specified by the user, or null if the user cancels the dialog. The
     * command may be typed or picked in history (may be null); prefixes and the last recorded
     * macro are not used to specify the command.
     */
    public Shortcut getShortcut(Shortcut[] shortcuts, CommandEntry[] history,
				String lastRecordedMacro, CommandRegistry registry,
				PrefixEntry[] prefixes)
    {
	// Shortcuts appear in the list in the order of the array.
	this.shortcuts = shortcuts;
	this.history = history;
	for (Shortcut s : shortcuts)
	    listModel.addElement(s);

	// Entries without a command name get no item, so combo indices count only named entries;
	// fillParameter relies on this.
	if (history != null) {
	    for (CommandEntry entry : history) {
		if (entry.commandName != null)
		    commandCombo.addItem(entry.commandName);
	    }
	}
	// Clears the editable field so that no history command is preselected.
	commandCombo.setSelectedItem("");

	// Reset so that a cancel, which leaves result unset, returns null; result is read once
	// setVisible returns.
	result = null;
	getRootPane().setDefaultButton(dialogButtons[0]);
	pack();
	setLocationRelativeTo(dialogAnchor);
	// Focus starts on the shortcut field so that the first key pressed is recorded.
	triggerField.requestFocusInWindow();
	setVisible(true);
	return result;
    }

    private void recordKey(KeyEvent e)
    {
	int code = e.getKeyCode();
	// A modifier pressed alone is ignored so the user can hold Ctrl or Alt and then press the key;
	// the recorded stroke carries those modifiers.
	if (code == KeyEvent.VK_SHIFT || code == KeyEvent.VK_CONTROL ||
	    code == KeyEvent.VK_ALT || code == KeyEvent.VK_META ||
	    code == KeyEvent.VK_ALT_GRAPH || code == KeyEvent.VK_UNDEFINED)
	    return;
	// Consuming the event keeps keys such as Enter or Escape from also acting on the dialog, so
	// they can be recorded.
	e.consume();

	KeyStroke ks = KeyStroke.getKeyStrokeForEvent(e);
	// The trigger always holds a single keystroke; a new key replaces the previous one rather than
	// extending a sequence.
	newTrigger = new UserInput[] { UserInput.get(ks.getKeyCode(), ks.getModifiers()) };
	triggerField.setText(BindingBase.toString(newTrigger));

	Shortcut existing = find(newTrigger);
	// An existing binding only triggers a warning here; ok refuses the key only when that binding
	// is reserved.
	problem.setText(existing == null ? " " :
			Msg.msg("AKSD.alreadyUsed", existing.getDescription()));
    }

    private Shortcut find(UserInput[] trigger)
    {
	// Searches the list model, so shortcuts removed in this dialog no longer count as conflicts.
	for (int i = 0; i < listModel.size(); ++i) {
	    if (Arrays.equals(listModel.get(i).userInputs, trigger))
		return listModel.get(i);
	}
	return null;
    }

    private void fillParameter()
    {
	// A typed name gives index -1 and leaves the parameter field untouched.
	int index = commandCombo.getSelectedIndex();
	if (history != null && index >= 0) {
	    for (CommandEntry entry : history) {
		// index is decremented only for entries with a command name, matching how items were
		// added. With history A, an unnamed entry, then B, picking item 1 passes A, skips the
		// unnamed entry and fills B's parameter.
		if (entry.commandName != null && index-- == 0) {
		    String parameter = entry.parameter;
		    parameterField.setText(parameter == null ? "" : parameter);
		    break;
		}
	    }
	}
    }

    private void removeSelected()
    {
	Shortcut s = list.getSelectedValue();
	// Default shortcuts are never removed, and the list keeps the shortcut when the remover
	// refuses.
	if (s != null && !s.isDefault && remover.removeShortcut(s))
	    listModel.removeElement(s);
    }

    public void ok()
    {
	Object command = commandCombo.getSelectedItem();
	// A null selected item is treated like an empty name.
	String commandName = (command == null) ? "" : command.toString().trim();

	// Checks run in this order: a key must have been pressed, it must not be reserved, and a
	// command name must be given; the first failure is shown and the dialog stays open.
	if (newTrigger == null) {
	    problem.setText(Msg.msg("AKSD.noShortcut"));
	    return;
	}
	Shortcut existing = find(newTrigger);
	if (existing != null && existing.isReserved) {
	    problem.setText(Msg.msg("AKSD.reserved", existing.getDescription()));
	    return;
	}
	if (commandName.length() == 0) {
	    problem.setText(Msg.msg("AKSD.noCommand"));
	    return;
	}

	String parameter = parameterField.getText().trim();
	// The new shortcut is never default or reserved, and a blank parameter is stored as null; a
	// key already bound to a non-reserved shortcut is accepted.
	result = new Shortcut(newTrigger, false, false, commandName,
			      parameter.length() == 0 ? null : parameter);
	super.ok();
    }
}
