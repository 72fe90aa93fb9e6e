/*
 * Reruns a command taken from the view's command history. With a numeric parameter n, prepare
 * takes the entry n places back from the newest (0 is the newest) and prepares it at once. With no
 * parameter, doExecute lists all entries newest first, each marked enabled or not by a trial
 * prepareCommand. It then either returns that list as text in a stopped result when there is no
 * dialog parent, or lets the user pick in SelectItemDialog. The chosen command and its parameter
 * live in two fields only from prepare until execution. A command that finishes and is not itself
 * repeatable is appended to the history again.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.ItemChooserDialog;
import com.obdelio.guiutil.PlaceholderIcon;
import com.obdelio.guiutil.TextIcon;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.Command;
import com.obdelio.xmledit.control.CommandEntry;
import com.obdelio.xmledit.control.CommandRegistry;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.CommandHistory;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.KeyEvent;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.SwingConstants;

public final class ListRepeatable extends CommandBase
{
    private Command repeatedCmd;
    private String repeatedCmdParam;
    
    public ListRepeatable()
    {
	super(false, true);
    }

    public boolean prepare(DocumentView view, String parameter, int x, int y)
    {
	// Reset so that a failed or parameterless prepare never carries a choice over from a previous
	// call.
	this.repeatedCmd = null;
	this.repeatedCmdParam = null;

	if (view.getDocument() == null) {
	    return false;
	}

	CommandHistory commandHistory = view.getCommandHistory();
	if (commandHistory == null) {
	    return false;
	}

	int count = commandHistory.getEntryCount();
	// A null parameter makes prepare succeed with nothing chosen, so the choice is left to the
	// dialog in doExecute.
	if (parameter != null) {
	    int num = -1;
	    try {
		// An unparsable string leaves num at -1, which the range check below rejects.
		num = Integer.parseInt(parameter.trim());
	    } catch (NumberFormatException e) {
	    }
	    
	    if (num < 0 || num >= count) {
		return false;
	    }

	    // Counts back from the newest entry: with 5 entries, num 0 reads entry 4 and num 4 reads
	    // entry 0.
	    CommandEntry history = commandHistory.getEntry(count-1-num);
	    this.repeatedCmd = history.command;

	    // Needed to prevent executing the same command:  ListRepeatable!?
	    if (repeatedCmd == this) {
		return false;
	    }

	    this.repeatedCmdParam = history.parameter;
	    
	    // If the repeated command cannot prepare, the fields are cleared so doExecute does not run
	    // it.
	    if (!repeatedCmd.prepareCommand(view, repeatedCmdParam, x, y)) {
		this.repeatedCmd = null;
		this.repeatedCmdParam = null;
		return false;
	    }
	}

	return true;
    }
    
    public CommandResult execute(DocumentView view, String parameter,
				 int x, int y)
    {
	return doExecute(view, parameter, x, y);
    }

    public CommandResult doExecute(DocumentView view, String parameter,
				   int x, int y)
    {
	// TRUE means prepare already prepared repeatedCmd. Null means the command came from the dialog
	// and still has to be prepared here.
	Boolean prepared = null;

	if (this.repeatedCmd != null) {
	    // See prepare().
	    prepared = Boolean.TRUE;
	} else {
	    Item[] items = getCommandItems(view);

	    Component dialogParent = view.getDialogParent();
	    if (dialogParent == null) {
		// With no component to parent a dialog, the list is returned as newline-separated text in
		// a stopped result instead.
		String value = toStoppedValue(items);
		return CommandResult.stopped(value);
	    }

	    CommandEntry history = selectCommand(view, items);
	    if (history == null) {
		return CommandResult.CANCELED;
	    }
	    
	    this.repeatedCmd = history.command;
	    this.repeatedCmdParam = history.parameter;
	}

	CommandResult result = CommandResult.FAILED;
	// The fields are moved into locals and cleared before the repeated command runs, so the next
	// prepare starts empty however execution ends.
	Command repeatedCmd = this.repeatedCmd;
	String repeatedCmdParam = this.repeatedCmdParam;
	this.repeatedCmd = null;
	this.repeatedCmdParam = null;

	if (prepared == null) {
	    prepared = (repeatedCmd.prepareCommand(view, repeatedCmdParam, x, y) ?
			Boolean.TRUE : Boolean.FALSE);
	}
	// The identity test is sound because only Boolean.TRUE and Boolean.FALSE are ever assigned to
	// prepared.
	if (prepared == Boolean.TRUE) {
	    result = repeatedCmd.executeCommand(view, repeatedCmdParam, x, y);
	}

	if (CommandResult.isDone(result) &&
	    (repeatedCmd instanceof CommandBase) &&
	    !((CommandBase)repeatedCmd).isRepeatable()) {
	    // Re-add to the end of CommandHistory in order to repeat
	    // this last command using the function key F1.	    

	    CommandHistory commandHistory = view.getCommandHistory();
	    if (commandHistory != null) {
		commandHistory.addEntry(repeatedCmd, repeatedCmdParam, null);
		// Listeners are notified because the history has changed.
		view.notifyContextChangeListeners();
	    }
	}
	
	return result;
    }

    private static CommandEntry selectCommand(DocumentView view, Item[] items)
    {
	SelectItemDialog dialog =  new SelectItemDialog(view.getDialogParent(),
							Msg.msg("LR.title"));
	Item item = (Item)dialog.chooseItem(items);

	// A null choice makes doExecute return CANCELED.
	return (item != null ? item.commandEntry : null);
    }

    private static Item[] getCommandItems(DocumentView view)
    {
	CommandHistory commandHistory = view.getCommandHistory();
	CommandRegistry commandRegistry = view.getCommandRegistry();

	Item[] items = new Item[commandHistory.getEntryCount()];
	
	int i = 0;
	int n = 0;
	// Walks from the newest entry to the oldest, so items[0] is the newest. n numbers only the
	// enabled entries. Example: history a, b, c (c newest) with b disabled gives c → 0, b → -1, a
	// → 1.
	for (int k = items.length - 1; k >= 0; k--) {
	    CommandEntry history = commandHistory.getEntry(k);

	    // prepareCommand is called with coordinates -1, -1 only to find out whether the entry can
	    // run now.
	    boolean isEnabled = 
		history.command.prepareCommand(view, history.parameter,
					       -1, -1); 
	    items[i++] = new Item((isEnabled ? n++ : -1), 
				  history.toString(commandRegistry),
		                  history);
	}

	return items;
    }

    private static String toStoppedValue(Item[] items)
    {
	StringBuilder builder = new StringBuilder();

	for (int i = 0, n = items.length; i < n; i++) {
	    Item item = items[i];
	    
	    if (i > 0) {
		builder.append('\n');
	    }
	    // Disabled entries are prefixed with '-'. Labels contain no newline (see Item), so each
	    // line is exactly one entry.
	    if (item.enabledIndex < 0) {
		builder.append('-');
	    }
	    builder.append(item.label);
	}

	return builder.toString();
    }

    public static final class SelectItemDialog extends ItemChooserDialog
    {
	private static IconResource dialogIcon;

	public SelectItemDialog(Component parent, String title)
	{
	    super(parent, title, 10, 80);
	    singleClick = true;
	}

	protected void initialize(Component parent, int rows, int columns)
	{
	    super.initialize(parent, rows, columns);

	    list.setCellRenderer(new ItemRenderer());

	    JPanel contentPane = (JPanel)getContentPane();
	    // Binds F1 to F9 to the action commands select0 to select8 on the content pane, active
	    // wherever focus lies inside the dialog.
	    for (int i = 0; i < 9; i++) {
		contentPane.registerKeyboardAction
		    (this, "select" + Integer.toString(i),
		     KeyStroke.getKeyStroke(KeyEvent.VK_F1 + i, 0),
		     JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
	    }
	}

	protected Icon getIcon()
	{
	    // Loaded once and shared by every dialog through the static field.
	    if (dialogIcon == null) {
		dialogIcon = new IconResource(ListRepeatable.class,
					      "listRepeatable.png");
	    }

	    return dialogIcon;
	}	

	public void ok()
	{
	    if (list.getModel().getSize() == 0) {
		// Only Cancel.
		return;
	    }
		
	    Item item = (Item)list.getSelectedValue();
	    // A missing or disabled selection keeps the dialog open.
	    if (item == null || item.enabledIndex < 0) {
		return;
	    }

	    this.result = item;
	    this.setVisible(false);
	    this.dispose();
	}

	public void select0()
	{
	    select(0);
	}

	public void select1()
	{
	    select(1);
	}

	public void select2()
	{
	    select(2);
	}

	public void select3()
	{
	    select(3);
	}

	public void select4()
	{
	    select(4);
	}

	public void select5()
	{
	    select(5);
	}

	public void select6()
	{
	    select(6);
	}

	public void select7()
	{
	    select(7);
	}

	public void select8()
	{
	    select(8);
	}

	public void select9()
	{
	    select(9);
	}

	/**
	 * funcKey is compared with enabledIndex, not with the list position. In the a, b, c example,
	 * select1 picks a, the third row, because b is skipped.
	 */
	private void select(int funcKey)
	{
	    if (funcKey < 0) {
		return;
	    }

	    Item item = null; 
	    ListModel model = list.getModel();
	    for (int i = 0, n = model.getSize(); i < n; i++) {
		Item x = (Item)model.getElementAt(i);
		if (x.enabledIndex == funcKey) {
		    item = x;
		    break;
		}
	    }
	    if (item == null) {
		return;
	    }
	    
	    this.result = item;
	    this.setVisible(false);
	    this.dispose();
	}
    }

    /**
     * enabledIndex is -1 for an entry that cannot run; otherwise it is the entry's rank among the
     * enabled entries, newest first.
     */
    private static final class Item
    {
	public final int enabledIndex;
	public final String label;
	public final CommandEntry commandEntry;

	public Item(int enabledIndex, String label, CommandEntry commandEntry)
	{
	    this.enabledIndex = enabledIndex;

	    // Newlines become U+23CE so that a label stays on one list row and on one line of the
	    // stopped text.
	    if (label.indexOf('\n') >= 0) {
		label = label.replace('\n', '\u23ce');
	    }
	    this.label = label;

	    this.commandEntry = commandEntry;
	}

	public String toString()
	{
	    return label;
	}
    }

    private static final class ItemRenderer extends DefaultListCellRenderer
    {
	private static Icon noIcon;
	/**
	 * One icon for each of enabledIndex 0 to 8, labelled F1 to F9.
	 */
	private static Icon[] functionKeyIcons = new Icon[9];

	public ItemRenderer()
	{
	    setIconTextGap(AWTUtil.px(2));
	    setHorizontalTextPosition(SwingConstants.RIGHT);
	}

	public Component getListCellRendererComponent(JList<?> list, Object value,
						      int index,
						      boolean isSelected,
						      boolean cellHasFocus)
	{
	    super.getListCellRendererComponent(list, value, index, isSelected,
					       cellHasFocus);

	    // Built on the first render from that list's font, then shared statically by every
	    // renderer.
	    if (noIcon == null) {
		// First time.

		Font font = list.getFont();
		Font monoFont = new Font("Monospaced", Font.BOLD,
					 AWTUtil.pxFontSize(font, -2));
		Color bg = Color.blue.darker();

		for (int i = 0; i < functionKeyIcons.length; i++) {
		    TextIcon icon = new TextIcon("F" + Integer.toString(i+1),
						 monoFont, Color.white, bg, list);
		    icon.setPadding(AWTUtil.px(1), list);
		    functionKeyIcons[i] = icon;
		}

		// A blank icon the size of the F1 icon keeps labels aligned on rows that have no key.
		noIcon = new PlaceholderIcon(functionKeyIcons[0].getIconWidth(),
					     functionKeyIcons[0].getIconHeight());
	    }

	    if (value != null && (value instanceof Item)) {
		Item item = (Item)value;

		if (item.enabledIndex >= 0) {
		    setEnabled(true);

		    // Enabled entries past the ninth get no key icon, only the blank one.
		    if (item.enabledIndex < functionKeyIcons.length) {
			Icon icon = functionKeyIcons[item.enabledIndex];
			setIcon(icon);
			setDisabledIcon(icon);
		    } else {
			setIcon(noIcon);
			setDisabledIcon(noIcon);
		    }
		} else {
		    // Rows for entries that cannot run are drawn disabled.
		    setEnabled(false);
		    setIcon(noIcon);
		    setDisabledIcon(noIcon);
		}
	    }

	    return this;
	}
    }
}
