/*
 * Adds a group of menu items, built from the active document's configuration menu specification,
 * after any fixed items a menu already has. initMenu records where the fixed items end and the
 * menu's own label and mnemonic. activeEditorChanged compares the active document's Configuration
 * with the installed one; when they differ it removes the old group and builds a new one from the
 * MenuSpec named by specName. addMenuItems walks that spec recursively and gives each action an id
 * from actionId. The MenuListener methods refresh the actions' enabled state when the menu opens
 * and re-enable them all when it closes.
 */
package com.obdelio.xmleditapp.desktop.part;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xmledit.control.Binding;
import com.obdelio.xmledit.control.BindingSpec;
import com.obdelio.xmledit.control.Command;
import com.obdelio.xmledit.control.CommandRegistry;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmleditapp.config.BindingInfo;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.MenuInfo;
import com.obdelio.xmleditapp.desktop.App;
import com.obdelio.xmleditapp.desktop.AppAction;
import com.obdelio.xmleditapp.desktop.AppMenuItems;
import com.obdelio.xmleditapp.desktop.EditAction;
import com.obdelio.xmleditapp.desktop.OpenedDocument;

import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Config. specific menu items (Actions). Inserted into a menu
 * (as a group). Disabled when 1) no document is open or 2) the open
 * document doesn't have any menu specification.
 */
public final class ConfigSpecificMenuItems
    extends AppMenuItems implements MenuListener
{
    public ConfigSpecificMenuItems()
    {}

    // AppPart
    //--------------------------------------------------------------------------

    protected int firstConfigSpecificItem;
    /**
     * Captured in initMenu and restored by uninstallConfigSpecificMenu, because
     * installConfigSpecificMenu replaces the label and mnemonic of a menu that has no fixed items.
     */
    protected String originalLabel;
    protected int originalMnemonic;
    protected Configuration installedConfig;
    /**
     * Actions created for the installed group, kept for the MenuListener methods; null when
     * nothing is installed or the group produced no actions.
     */
    protected AppAction [] configSpecificActions;

    public void initMenu(JMenu menu, CommandEnv env)
    {
        super.initMenu(menu, env);

        // The item count after super.initMenu is the index where config-specific items start; with
        // 4 fixed items, uninstall removes index 4 onward.
        firstConfigSpecificItem = menu.getItemCount();
        originalLabel = menu.getText();
        originalMnemonic = menu.getMnemonic();

        // A menu made only of config-specific items starts disabled until a spec is installed.
        if (firstConfigSpecificItem == 0) {
            enableMenu(menu, false);
        }

        menu.addMenuListener(this);
    }

    /**
     * On Mac OS the enabled state is left unchanged; elsewhere it is set as requested.
     */
    static protected void enableMenu(JMenu menu, boolean enabled)
    {
        if (!SystemUtil.IS_MAC_OS) {
            menu.setEnabled(enabled);
        }
    }

    // api
    //--------------------------------------------------------------------------

    protected String specName;

    /**
     * Sets the specification this menu is rendering when active editor
     * changes.
     */
    public void setSpecificationName(String name)
    {
        specName = name;
    }

    /**
     * Returns the specification this menu is rendering when active editor
     * changes.
     * 
     * @return null if no specification name has been set.
     */
    public String getSpecificationName()
    {
        return specName;
    }

    /**
     * Removes the installed group when no document is active or its Configuration differs from
     * installedConfig, then installs the group for the new one when it has a matching menu spec.
     */
    public void activeEditorChanged()
    {
        // Lookup specification map.

        OpenedDocument openedDoc = app.getActiveOpenedDocument();

        if (openedDoc == null) {
            if (installedConfig != null) {
                uninstallConfigSpecificMenu();
                installedConfig = null; // collectable
            }

            return;
        }

        Configuration config = openedDoc.getConfiguration();

        // Configurations are compared by identity, so switching between documents that share one
        // Configuration keeps the current group.
        if (config == installedConfig) {
            return;
        }

        if (installedConfig != null) {
            uninstallConfigSpecificMenu();
            installedConfig = null; // collectable
        }

        if (config == null) {
            return;
        }

        // Recorded before the menu lookup, so a configuration without a menu spec still counts as
        // installed and later calls for it return early at the identity check.
        installedConfig = config;

        MenuInfo info = (MenuInfo)config.get("menu");
        if (info == null) {
            return;
        }

        MenuInfo.MenuSpec spec = info.getMenuSpec(specName);
        if (spec == null) {
            return;
        }

        installConfigSpecificMenu(spec, configId(config));
    }

    /**
     * Copies the configuration name, replacing each character that is neither an XML name
     * character nor ':' with '_'; for example "My Config" becomes "My_Config". The result is used
     * as the middle part of action ids.
     */
    static public final String configId(Configuration config)
    {
        StringBuilder result = new StringBuilder();

        String name = config.getName();
        int n = name.length();
        for (int i = 0; i < n; ++i) {
            char c = name.charAt(i);
            if (XMLText.isNCNameStartChar(c) ||
                c == ':' ||
                XMLText.isNCNameOtherChar(c)) {

                result.append(c);
            } else {
                result.append('_');
            }
        }

        return result.toString();
    }

    protected void uninstallConfigSpecificMenu()
    {
        // Removes from the end so lower indices stay valid while items are removed.
        for (int i = (menu.getItemCount()-1);
             i >= firstConfigSpecificItem; --i) {
            menu.remove(i);
        }

        configSpecificActions = null;

        // Only a menu with no fixed items had its label replaced; after removal its item count is
        // zero, so it ends up disabled again.
        if (firstConfigSpecificItem == 0) {
            menu.setText(originalLabel);
            menu.setMnemonic(originalMnemonic);

            enableMenu(menu, menu.getItemCount() > 0);
        }
    }

    protected void installConfigSpecificMenu(MenuInfo.MenuSpec spec,
                                             String idPrefix)
    {
        // An empty spec installs nothing and leaves the label and enabled state unchanged.
        if (spec.items.length == 0) {
            return;
        }

        // The separator sits at index firstConfigSpecificItem, so uninstallConfigSpecificMenu
        // removes it along with the group.
        if (firstConfigSpecificItem > 0) {
            menu.addSeparator();
        }

        ArrayList<AppAction> actions = new ArrayList<AppAction>();

        CommandRegistry registry =
            app.getCommandEnv().getCommandRegistry();

        // A one-element array lets the recursive addMenuItems calls share one counter, so ids stay
        // unique across submenus: 0, 1, 2 and so on.
        int [] nextId = new int[1];
        nextId[0] = 0;

        addMenuItems(menu, spec.items,
                     actions, idPrefix, registry, nextId);

        // An empty list is stored as null so the MenuListener methods return at once.
        int n = actions.size();
        if (n > 0) {
            configSpecificActions = new AppAction[n];
            actions.toArray(configSpecificActions);
        } else {
            configSpecificActions = null;
        }

        // A menu made only of config-specific items takes the spec's label and mnemonic.
        if (firstConfigSpecificItem == 0) {
            menu.setText(DialogUtil.buttonLabel(spec.label));
            char mnemonic = DialogUtil.buttonMnemonic(spec.label);
            if (mnemonic != '\0') {
                menu.setMnemonic(mnemonic);
                menu.setDisplayedMnemonicIndex(
                    DialogUtil.buttonMnemonicIndex(spec.label));
            }

            enableMenu(menu, menu.getItemCount() > 0);
        }
    }

    protected void addMenuItems(JMenu menu,
                                MenuInfo.MenuItemSpec [] specs,
                                ArrayList<AppAction> actions,
                                String idPrefix,
                                CommandRegistry registry,
                                int [] nextId)
    {
        for (MenuInfo.MenuItemSpec item : specs) {
            if (item instanceof MenuInfo.MenuSpec) {
                MenuInfo.MenuSpec menuSpec = (MenuInfo.MenuSpec)item;
                // Submenus with no items are skipped entirely.
                if (menuSpec.items.length > 0) {
                    JMenu subMenu = new JMenu(DialogUtil.buttonLabel(menuSpec.label));
                    char mnemonic = DialogUtil.buttonMnemonic(menuSpec.label);
                    if (mnemonic != '\0') {
                        subMenu.setMnemonic(mnemonic);
                        subMenu.setDisplayedMnemonicIndex(
                            DialogUtil.buttonMnemonicIndex(menuSpec.label));
                    }
                    setNonIconic(subMenu);
                    menu.add(subMenu);

                    addMenuItems(subMenu, menuSpec.items,
                                 actions, idPrefix, registry, nextId);
                }
            } else {
                // An item without a label becomes a separator.
                if (item.label == null) {
                    menu.addSeparator();
                } else {
                    AppAction action =
                        new EditAction(item.commandName, item.commandParameter,
                                       true);

                    // Beautify the Action.

                    Command cmd = registry.getCommand(item.commandName);
                    Icon icon;
                    // When the registered command is itself an AppAction, a new instance of its
                    // class is used so the menu has its own action; the spec's icon is used only
                    // when that action has none.
                    if (cmd instanceof AppAction) {
                        // Use a fresh instance of this Action's class.
                        action = copyAction((AppAction)cmd);
                        action.initApp(app, actionId(idPrefix, nextId));
                        icon = action.getIcon();
                        if (icon == null) {
                            icon = item.icon;
                        }
                    } else {
                        action.initApp(app, actionId(idPrefix, nextId));
                        icon = item.icon;
                    }

                    action.putValue(Action.NAME, DialogUtil.buttonLabel(item.label));

                    char mnemonic = DialogUtil.buttonMnemonic(item.label);
                    if (mnemonic != '\0') {
                        // The mnemonic is stored upper-cased, as an int key code.
                        action.putValue(Action.MNEMONIC_KEY,
                                        (int)Character.toUpperCase(mnemonic));
                        action.putValue(Action.DISPLAYED_MNEMONIC_INDEX_KEY,
                                        DialogUtil.buttonMnemonicIndex(item.label));
                    }

                    if (icon != null) {
                        action.putValue(Action.SMALL_ICON, icon);
                    } else {
                        setNonIconic(action);
                    }

                    // The spec's accelerator is dropped when isReservedAccelerator says another
                    // binding owns the key.
                    if (item.accelerator != null &&
                        !isReservedAccelerator(item.accelerator)) {

                        action.putValue(Action.ACCELERATOR_KEY,
                                        item.accelerator);
                    }

                    action.setEnabled(true);
                    actions.add(action);
                    // menu.add returns the created menu item, which is handed to setDisabledIcons.
                    action.setDisabledIcons(menu.add(action));
                }
            }
        }
    }

    /**
     * Instantiates the class through its no-argument constructor; any exception yields an
     * EditAction for command name "fail" instead, so the result is never null.
     */
    static AppAction copyAction(AppAction src)
    {
        AppAction copy = null;

        try {
            copy = src.getClass().getDeclaredConstructor().newInstance();
        } catch (Exception _ex) {}

        if (copy == null) {
            copy = new EditAction("fail", null, false);
        }

        return copy;
    }

    /**
     * Builds id + '.' + prefix + '.' + counter and post-increments the counter; with id "part" and
     * prefix "myConf", successive calls give "part.myConf.0", then "part.myConf.1".
     */
    protected String actionId(String idPrefix, int [] nextId)
    {
        // id -> this class id.
        StringBuilder result = new StringBuilder(id);

        result.append('.');
        result.append(idPrefix);
        result.append('.');
        result.append(Integer.toString(nextId[0]++));

        return result.toString();
    }

    /**
     * A key is free when it has no Binding or no reserved entry. It is reserved when a menu item
     * holds it. Otherwise it is free only if the installed configuration's binding specs contain
     * one with the same trigger; it is reserved when there is no binding info.
     */
    protected boolean isReservedAccelerator(KeyStroke accelerator)
    {
        Binding b = App.keyStrokeToBinding(accelerator);
        if (b == null) {
            return false;
        }

        String reserved = app.getReservedUserInput().get(b);
        if (reserved == null) {
            return false;
        }

        if (reserved.startsWith("MENU_ITEM=")) {
            return true;
        }

        BindingInfo bi =
            (BindingInfo)installedConfig.get("binding");
        if (bi == null) {
            return true;
        }

        BindingSpec [] bs = bi.getBindingSpecs();
        for (BindingSpec spec : bs) {
            if (b.hasSameTrigger(spec)) {
                return false;
            }
        }

        return true;
    }

    // MenuListener
    //--------------------------------------------------------------------------

    /**
     * Sets context-sensitive state for each action.
     */
    public void menuSelected(MenuEvent ev)
    {
        if (configSpecificActions == null) {
            return;
        }

        // The finally block restores the cursor even if an updateEnabled call throws.
        app.waitCursor(true);
        try {
            for (AppAction action : configSpecificActions) {
                action.updateEnabled();
            }
        } finally {
            app.waitCursor(false);
        }
    }

    /**
     * Same as menuCanceled().
     */
    public void menuDeselected(MenuEvent ev)
    {
        menuCanceled(ev);
    }

    /**
     * Enables each action again.
     */
    public void menuCanceled(MenuEvent ev)
    {
        if (configSpecificActions == null) {
            return;
        }

        // Undoes any disabling done in menuSelected, so the actions do not stay disabled after the
        // menu closes.
        for (AppAction action : configSpecificActions) {
            action.setEnabled(true);
        }
    }
}
