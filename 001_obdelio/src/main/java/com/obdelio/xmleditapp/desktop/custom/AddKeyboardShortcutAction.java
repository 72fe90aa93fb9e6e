/*
 * Lets the user bind a keystroke to a command or a recorded macro in the active customizable
 * configuration, or remove such a binding. init gathers the existing keyboard shortcuts
 * (application defaults, menu-item reservations, menu accelerators, builtin bindings, then active
 * bindings not already builtin), sorts them and shows them in the dialog with the view's command
 * history, last recorded macro, registry and prefixes. exec applies the dialog's new shortcut
 * through addOrRemoveShortcut, which the dialog also reaches through removeShortcut. That method
 * updates the command registry, rebinds the editors of documents using the active configuration,
 * rewrites the configuration's binding and command sections and stores them. State set by init is
 * shared with exec and removeShortcut and is cleared by cleanUp.
 */
package com.obdelio.xmleditapp.desktop.custom;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.Binding;
import com.obdelio.xmledit.control.BindingSpec;
import com.obdelio.xmledit.control.Command;
import com.obdelio.xmledit.control.CommandEntry;
import com.obdelio.xmledit.control.CommandMenuSpec;
import com.obdelio.xmledit.control.CommandRegistry;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.control.UserInput;
import com.obdelio.xmledit.edit.CommandHistory;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.cmd.macro.MacroCommand;
import com.obdelio.xmleditapp.config.BindingInfo;
import com.obdelio.xmleditapp.config.CommandInfo;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.MenuInfo;
import com.obdelio.xmleditapp.desktop.App;
import com.obdelio.xmleditapp.desktop.AppList;
import com.obdelio.xmleditapp.desktop.CustomizableConfig;
import com.obdelio.xmleditapp.desktop.CustomizeConfigAction;
import com.obdelio.xmleditapp.desktop.Editor;
import com.obdelio.xmleditapp.desktop.OpenedDocument;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.KeyStroke;

public final class AddKeyboardShortcutAction
	extends CustomizeConfigAction
	implements AddKeyboardShortcutDialog.ShortcutRemover
{
    /**
     * Configuration being edited; it is also matched by identity against each opened document's
     * configuration to pick which editors get rebound.
     */
    private CustomizableConfig activeConfig;
    /**
     * Builtin configuration behind activeConfig, searched when a removed binding should fall back
     * to a builtin one.
     */
    private Configuration originalConfig;
    /**
     * Lazily computed cache filled by documentationBaseURL(); cleanUp leaves it in place.
     */
    private URL documentationBaseURL;
    /**
     * Shortcut returned by the dialog; exec applies it, and it is null whenever init returns
     * false.
     */
    private AddKeyboardShortcutDialog.Shortcut newShortcut;

    @Override
    protected boolean init()
    {
	// Without an active customizable configuration the action stops here and exec is not reached.
	activeConfig = getActiveCustomizableConfig(false);

	if (activeConfig == null)
	    return false;

	assert activeConfig.isRealized();
	originalConfig = activeConfig.getOriginalConfig();

	// Each shortcut is its own key, so shortcuts that compare equal collapse into one entry; the
	// last put value wins, and values are what is read below.
	Map<AddKeyboardShortcutDialog.Shortcut, 
	    AddKeyboardShortcutDialog.Shortcut> map = 
	    new HashMap<AddKeyboardShortcutDialog.Shortcut,
			AddKeyboardShortcutDialog.Shortcut>();

	/*
	 * Add app's default forbidden keybindings and menu accelerators.
	 */

	addBindingSpecs(app.getDefaultBindingSpecs(), true, false, map);

	/* 
	 * Add keystrokes reserved by menu items.
	 */

	final int offset = "MENU_ITEM=".length();

	// Reservations whose reason starts with the prefix become reserved default shortcuts described
	// by the rest of the reason; for example "MENU_ITEM=Save" gives "Save".
	for (Map.Entry<Binding, String> 
		 entry : app.getReservedUserInput().entrySet()) {

	    Binding binding = entry.getKey();
	    String reason = entry.getValue();

	    if (reason.startsWith("MENU_ITEM=")) {
		AddKeyboardShortcutDialog.Shortcut shortcut = 
		    new AddKeyboardShortcutDialog.Shortcut(
			binding.getUserInputs(), true, true, 
			reason.substring(offset));
		map.put(shortcut, shortcut);
	    }
	}

	/*
	 * From <builtin> configuration. Includes accelerators defined in
	 * global menus by the app's default CONFIGURATION.
	 */

	addMenuInfo(originalConfig, map);

	// Builtin key bindings are kept in preexistingBindings so that active bindings repeating them
	// are not listed twice; keystrokes that are menu accelerators are skipped.
	BindingInfo binding1 = 
	    (BindingInfo) originalConfig.get("binding");
	BindingSpec[] preexistingBindings = BindingSpec.EMPTY_LIST;

	if (binding1 != null) {
	    /*
	     * From <builtin> configuration. Includes keybindings defined by
	     * the app's default CONFIGURATION.
	     */

	    preexistingBindings = binding1.getBindingSpecs();
	    addBindingSpecs(preexistingBindings, true, true, map);
	}

	AddKeyboardShortcutDialog.Shortcut[] shortcuts = null;
	{
	    List<AddKeyboardShortcutDialog.Shortcut> list = 
		new ArrayList<AddKeyboardShortcutDialog.Shortcut>();
	    list.addAll(map.values());

	    // The map is no longer read; the list now holds its values.
	    map = null; // for GC.

	    /*
	     * From <active> configuration.
	     */

	    BindingInfo binding2 = 
		(BindingInfo) activeConfig.get("binding");
	    BindingSpec[] bindings = BindingSpec.EMPTY_LIST;

	    if (binding2 != null)
		bindings = binding2.getBindingSpecs();

	    // An active binding is listed, as non-default, only when sameBinding matches none of the
	    // builtin ones; non-key bindings and menu accelerators are dropped by createShortcut.
	    for (BindingSpec prospect : bindings) {
		boolean include = true;

		for (BindingSpec preexisting : preexistingBindings) {
		    if (CustomizableConfig.sameBinding(prospect, preexisting)) {
			include = false;
			break;
		    }
		}

		if (include) {
		    AddKeyboardShortcutDialog.Shortcut shortcut = 
			createShortcut(prospect, false, true);
		    if (shortcut != null)
			list.add(shortcut);
		}
	    }

	    /*
	     * Sort shortcuts.
	     */

	    shortcuts = 
		new AddKeyboardShortcutDialog.Shortcut[list.size()];
	    list.toArray(shortcuts);
	    // Orders the list by the natural ordering of Shortcut.
	    Arrays.sort(shortcuts);
	}

	newShortcut = null;

	// With no active XML view the dialog is not shown, so newShortcut stays null and init returns
	// false.
	DocumentView view = app.getActiveXMLDocumentView();
	if (view != null) {
	    newShortcut = new AddKeyboardShortcutDialog(
		app.getFrameHost(), getDialogTitle(), documentationBaseURL(),
		this).getShortcut(
		shortcuts, commandHistory(view), lastRecordedMacro(view),
		view.getCommandRegistry(), prefixes(view));
	}

	if (newShortcut == null) {
	    cleanUp();
	    return false;
	}

	return true;
    }

    /**
     * Converts each spec with createShortcut and stores the non-null results in the map.
     */
    private void addBindingSpecs(BindingSpec[] specs,
	boolean isDefault, boolean excludeMenuAccelerators,
	Map<AddKeyboardShortcutDialog.Shortcut, 
	    AddKeyboardShortcutDialog.Shortcut> map)
    {
	for (BindingSpec spec : specs) {
	    AddKeyboardShortcutDialog.Shortcut shortcut = 
		createShortcut(spec, isDefault, excludeMenuAccelerators);

	    if (shortcut != null)
		map.put(shortcut, shortcut);
	}
    }

    /**
     * Returns null for bindings that are not key bindings and, when asked, for menu-accelerator
     * keystrokes; otherwise the shortcut describes the menu spec if there is one, else the command
     * name and parameter, with the third flag false unlike the menu-derived entries.
     */
    private AddKeyboardShortcutDialog.Shortcut 
    createShortcut(BindingSpec spec, boolean isDefault,
	boolean excludeMenuAccelerators)
    {
	if (! spec.isKeyBinding())
	    return null;

	UserInput[] userInputs = spec.getUserInputs();

	if (excludeMenuAccelerators && app.isMenuAccelerator(userInputs))
	    return null;

	AddKeyboardShortcutDialog.Shortcut shortcut = null;

	CommandMenuSpec menuSpec = spec.getMenuSpec();
	if (menuSpec != null)
	    shortcut = new AddKeyboardShortcutDialog.Shortcut(
		userInputs, isDefault, false, menuSpec);
	else
	    shortcut = new AddKeyboardShortcutDialog.Shortcut(
		userInputs, isDefault, false, spec.getCommandName(), 
		spec.getCommandParameter());

	return shortcut;
    }

    /**
     * Does nothing when the configuration has no menu section; otherwise walks each top-level
     * menu.
     */
    private void addMenuInfo(Configuration conf,
	Map<AddKeyboardShortcutDialog.Shortcut, 
	    AddKeyboardShortcutDialog.Shortcut> map)
    {
	MenuInfo menu = (MenuInfo) conf.get("menu");
	if (menu == null)
	    return;

	MenuInfo.Entry[] entries = menu.getEntries();
	for (MenuInfo.Entry entry : entries)
	    addMenuAccelerators(entry.menuSpec, map);
    }

    /**
     * Submenus are descended recursively; an item with an accelerator that is not a reserved
     * keystroke and converts to a binding becomes a reserved default shortcut labelled with its
     * button label.
     */
    private void addMenuAccelerators(MenuInfo.MenuSpec menuSpec,
	Map<AddKeyboardShortcutDialog.Shortcut,
	    AddKeyboardShortcutDialog.Shortcut> map)
    {
	for (MenuInfo.MenuItemSpec item : menuSpec.items) {
	    if (item instanceof MenuInfo.MenuSpec) {
		addMenuAccelerators((MenuInfo.MenuSpec) item, map); // Recursive.
	    } else {
		KeyStroke ks = item.accelerator;
		if (ks != null && ! app.isReservedKeyStroke(ks)) {
		    Binding b = App.keyStrokeToBinding(ks);
		    if (b != null) {
			AddKeyboardShortcutDialog.Shortcut shortcut = 
			    new AddKeyboardShortcutDialog.Shortcut(
				b.getUserInputs(), true, true, 
				DialogUtil.buttonLabel(item.label));
			map.put(shortcut, shortcut);
		    }
		}
	    }
	}
    }

    /**
     * Computed on first use and cached in the field.
     */
    private URL documentationBaseURL()
    {
	if (documentationBaseURL == null) {
	    documentationBaseURL = App.toDocumentationURL(
		"commands/index.html", app);
	}

	return documentationBaseURL;
    }

    /**
     * Returns null when the view has no history; otherwise each entry of the returned array is
     * replaced by a copy whose command name is resolved through the view's registry.
     */
    private static CommandEntry[] commandHistory(DocumentView view)
    {
	CommandEntry[] history = null;

	CommandHistory docHistory = view.getCommandHistory();

	if (docHistory != null) {
	    CommandRegistry registry = view.getCommandRegistry();

	    history = docHistory.getEntries(true);
	    for (int i = 0, cnt = history.length; i < cnt; ++i) {
		CommandEntry entry = history[i];
		history[i] = new CommandEntry(entry.getCommandName(registry),
		    entry.parameter, entry.description);
	    }
	}

	return history;
    }

    /**
     * Asks the recordMacro command for its "get" value; the string is returned only when the
     * command exists, is a CommandBase, prepares successfully and reports done, and null
     * otherwise.
     */
    private static String lastRecordedMacro(DocumentView view)
    {
	String macro = null;

	if (view != null) {
	    CommandRegistry registry = view.getCommandRegistry();

	    Command command = registry.getCommand("recordMacro");
	    if (command != null && command instanceof CommandBase) {
		CommandBase base = (CommandBase) command;

		if (base.prepare(view, "get", -1, -1)) {
		    CommandResult result = base.doExecute(view, "get", -1, -1);
		    if (CommandResult.isDone(result))
			macro = (String) result.value;
		}
	    }
	}

	return macro;
    }

    private static final PrefixEntry[] prefixes(DocumentView view)
    {
	return view.getDocument().getPrefixPreferences(false);
    }

    /**
     * Clears the per-use state so a later run starts afresh.
     */
    private void cleanUp()
    {
	activeConfig = null;
	originalConfig = null;
	newShortcut = null;
    }

    @Override
    protected void exec()
    {
	// Reached only after init returned true, so newShortcut is not null here.
	addOrRemoveShortcut(newShortcut, true);
	cleanUp();
    }

    /**
     * Returns false only when some editor's view rejects the binding; that path returns before the
     * configuration is rewritten or stored.
     */
    private boolean addOrRemoveShortcut(AddKeyboardShortcutDialog.Shortcut shortcut,
	boolean add)
    {
	CommandRegistry registry = app.getCommandEnv().getCommandRegistry();

	// Name derived from the keystrokes; removal unregisters it and it is the command name used for
	// the macro entry in the configuration.
	String alias = AddKeyboardShortcutDialog.
	    userInputsToMacroName(shortcut.userInputs);

	if (add) {
	    if (shortcut.macroCommand != null)
		registry.register(shortcut.commandName, shortcut.macroCommand);
	} else {
	    registry.unregister(alias);
	}

	/*
	 * Binding for Editor's DocumentView's.
	 */

	BindingSpec newB = new BindingSpec(
	    shortcut.userInputs, shortcut.commandName, shortcut.commandParameter);
	// applyB is what goes to the open views, activeB what is written to or removed from the active
	// configuration.
	BindingSpec activeB = newB;
	BindingSpec applyB = newB;

	boolean active = add;
	boolean apply = add;

	// On removal, a builtin binding with the same trigger (unless it is a menu accelerator) is
	// restored in both views and configuration; otherwise an application default with that trigger
	// is applied to views only while the active entry is removed; with neither, the binding is
	// removed from both.
	if (! add) {
	    BindingSpec original = findBindingSpec(originalConfig, newB);
	    if (original != null && app.isMenuAccelerator(original.getUserInputs()))
		original = null; // ignore.

	    if (original != null) {
		// original       <exists>                 --> add
		applyB = original;
		activeB = original;
		apply = true;
		active = true;
	    } else {
		BindingSpec defaultB = findBindingSpec(app.getDefaultBindingSpecs(), newB);
		if (defaultB != null) {
		    // original       <does not exist>   --> remove
		    // default        <exists>           --> add
		    applyB = defaultB;
		    apply = true;
		}
	    }
	}

	{
	    // The view methods take arrays, so the single spec is wrapped.
	    BindingSpec[] tmpArray = new BindingSpec[]{ applyB };

	    // With no application list only this application's documents are updated.
	    List<App> appList = AppList.getAppList(app);
	    if (appList == null) {
		appList = new ArrayList<App>();
		appList.add(app);
	    }

	    for (App currentApp : appList) {
		OpenedDocument[] docs = currentApp.getOpenedDocuments();

		for (OpenedDocument doc : docs) {
		    // Identity comparison: only documents using exactly this configuration object are
		    // affected.
		    if (doc.getConfiguration() == activeConfig) {
			Editor[] editors = currentApp.getEditors(doc);
			for (Editor editor : editors) {
			    DocumentView view = editor.getDocumentView();
			    if (apply) {
				try {
				    view.replaceBindings(tmpArray);
				} catch (IllegalArgumentException e) {
				    Alert.showError(app.getFrameHost(),
					Msg.msg("AKSA.cannotReplaceBinding",
					    shortcut.getTrigger(), editor.getLabel(),
					    ThrowableUtil.reason(e)));
				    return false;
				}
			    } else
				view.removeBindings(tmpArray);
			}
		    }
		}
	    }
	}

	/*
	 * Add or remove bindingSpec in <active>.
	 */

	addOrRemoveBindingSpec(activeConfig, activeB, active);

	/*
	 * Add or remove macro-as-command in <active>
	 */

	addOrRemoveMacro(activeConfig, alias, shortcut.macroCommand,
	    add && (shortcut.macroCommand != null));

	// Persists the rewritten binding and command sections of the active configuration.
	app.storeCustomizedConfiguration(activeConfig);

	return true;
    }

    /**
     * Returns null when the configuration has no binding section or no spec with the same trigger.
     */
    private static final BindingSpec findBindingSpec(Configuration conf,
	BindingSpec spec)
    {
	BindingSpec found = null;

	BindingInfo binding = (BindingInfo) conf.get("binding");
	if (binding != null)
	    found = findBindingSpec(binding.getBindingSpecs(), spec);

	return found;
    }

    /**
     * Returns the first spec with the same trigger as newB, or null.
     */
    private static final BindingSpec findBindingSpec(BindingSpec[] bindings,
	BindingSpec newB)
    {
	for (BindingSpec spec : bindings) {
	    if (spec.hasSameTrigger(newB))
		return spec;
	}

	return null;
    }

    /**
     * Rebuilds the section without specs sharing spec's trigger, appending spec when adding; the
     * extra slot holds it. Example: three specs, one matching, removal leaves index 2 and two
     * specs. If none remain the section is removed; removing from an absent section does nothing.
     */
    private static final void addOrRemoveBindingSpec(Configuration conf,
	BindingSpec spec, boolean add)
    {
	BindingInfo binding = (BindingInfo) conf.get("binding");

	if (binding == null) {
	    if (add)
		conf.replace(new BindingInfo(new BindingSpec[]{ spec }));
	} else {
	    BindingSpec[] bindingSpecs = binding.getBindingSpecs();			
	    BindingSpec[] tmpBindingSpecs = new BindingSpec[bindingSpecs.length + 1];

	    int index = 0;

	    for (BindingSpec spec2 : bindingSpecs) {
		if (! spec2.hasSameTrigger(spec))
		    tmpBindingSpecs[index++] = spec2;
	    }

	    if (add)
		tmpBindingSpecs[index++] = spec;

	    if (index == 0) {
		conf.remove("binding");
	    } else {
		BindingSpec[] newBindingSpecs = ArrayUtil.trimToSize(tmpBindingSpecs, index);
		conf.replace(new BindingInfo(newBindingSpecs));
	    }
	}
    }

    /**
     * Same rebuild as addOrRemoveBindingSpec, keyed by command name instead of trigger.
     */
    private static final void addOrRemoveMacro(Configuration conf, 
	String name, MacroCommand command, boolean add)
    {
	CommandInfo cmdinfo = (CommandInfo) conf.get("command");
	if (cmdinfo == null) {
	    if (add)
		conf.replace(new CommandInfo(new CommandInfo.Entry[]{ 
			    new CommandInfo.Entry(name, command) }));
	} else {
	    CommandInfo.Entry[] cmdList = cmdinfo.getEntries();
	    CommandInfo.Entry[] tmpList = new CommandInfo.Entry[cmdList.length + 1];

	    int index = 0;

	    for (CommandInfo.Entry entry : cmdList) {
		if (! entry.commandName.equals(name))
		    tmpList[index++] = entry;
	    }

	    if (add)
		tmpList[index++] = new CommandInfo.Entry(name, command);

	    if (index == 0) {
		conf.remove("command");
	    } else {
		CommandInfo.Entry[] newList = ArrayUtil.trimToSize(tmpList, index);
		conf.replace(new CommandInfo(newList));
	    }
	}
    }

    /*
     * ShortcutRemover interface
     */

    @Override
    public boolean removeShortcut(AddKeyboardShortcutDialog.Shortcut shortcut)
    {
	// Called back by the dialog to delete a listed shortcut, using the same path as adding with
	// the add flag false.
	return addOrRemoveShortcut(shortcut, false);
    }
}
