/*
 * Fills the tail of a menu with one item per web search service and sends a chosen item to the
 * webSearch command for the active document view. initMenu remembers how many items the menu
 * already had and listens for the menu opening. Whenever menuItems is null, which applyPreferences
 * forces, menuSelected rebuilds the tail from preferences or from the command's defaults. On every
 * opening it enables the items only if text is selected. Icons are chosen by matching each
 * service's request URI against a fixed table and are cached in a static map.
 */
package com.obdelio.xmleditapp.desktop.help;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.util.LinearHashtable;
import com.obdelio.xmledit.control.Command;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.cmd.help.WebSearch;
import com.obdelio.xmleditapp.cmd.help.WebSearchService;
import com.obdelio.xmleditapp.desktop.AppAction;
import com.obdelio.xmleditapp.desktop.AppMenuItems;
import com.obdelio.xmleditapp.desktop.AppPart;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Initializes the "&lt;menuItems id="<strong>webSearchMenuItems</strong>"/&gt;"
 * reference to {@link com.obdelio.xmleditapp.cmd.help.WebSearch}.
 * 
 * <p>See element "&lt;menuItems&gt;" of gui.xml.
 */
public final class WebSearchMenuItems
extends AppMenuItems
implements MenuListener, ActionListener
{
    /**
     * Stays null when the registry has no WebSearch command named webSearch; menuSelected then
     * skips pushing services and keeps the items disabled.
     */
    private WebSearch webSearchCmd;

    //-------------------------------------------------------------------------

    private int firstMenuItem;

    /**
     * Create WebSearchMenuItems.
     */
    public WebSearchMenuItems()
    {
        super();
    }

    // public initMenu(JMenu, CommandEnv)
    //-----------------------------------------------------------------------

    public void initMenu(JMenu menu,
                         CommandEnv cmdEnv)
    {
        super.initMenu(menu, cmdEnv);

        Command cmd = cmdEnv.getCommandRegistry().getCommand("webSearch");
        if (cmd == null || !(cmd instanceof WebSearch)) {
            cmdEnv.reportError(
                "Unusable \"Web Search\" submenu: \"webSearch\" command not found.");
        } else {
            this.webSearchCmd = (WebSearch) cmd;
        }

        // See menuSelected().
        this.firstMenuItem = menu.getItemCount();
        // Registering as listener makes menuSelected build the service items lazily, the first
        // time the menu opens.
        menu.addMenuListener(this);
    }

    // applyPreferences()
    //-------------------------------------------------------------------------

    public void applyPreferences()
    {
        // Regenerate the menu items.
        this.menuItems = null;
        // Both fields are reset together so no stale items get enabled before the rebuild.
        this.hasMenuItems = false;
    }

    // MenuListener
    //-------------------------------------------------------------------------

    private JMenuItem[] menuItems;
    // True if there is at least one web search service menu item.
    private boolean hasMenuItems;

    public void menuSelected(MenuEvent event)
    {
        JMenu menu = (JMenu) event.getSource();

        // A null menuItems means the service section must be built, on first opening or after
        // applyPreferences; items from index firstMenuItem on are removed and recreated, earlier
        // items are left alone.
        if (this.menuItems == null) {
            String[] serviceSpecs = app.getPreferences()
                .getStrings("WebSearch.services", null);
            // Without a stored WebSearch.services preference the command's default service specs
            // are used.
            if (serviceSpecs == null)
                serviceSpecs = WebSearch.getDefaultServiceSpecs(app.getCommandEnv());

            // Update webSearchCmd's list of WebSearchService.
            WebSearchService[] services = WebSearch.toServices(serviceSpecs);
            // Keeps the command's services in step with the items about to be shown.
            if (this.webSearchCmd != null)
                this.webSearchCmd.setServices(services);
                
            // Rebuild the section of the menu which follows firstMenuItem.
            for (int i = menu.getItemCount() - 1; i >= this.firstMenuItem; --i)
                menu.remove(i);

            // A separator divides the service items from earlier items only when there are earlier
            // items.
            if (this.firstMenuItem > 0) {
                menu.addSeparator();
            }

            final int len = services.length;
            this.menuItems = new JMenuItem[len];

            HashSet<Character> mnemonics = null;
            // Mnemonics are given in two passes: first each item may claim only its first letter
            // or digit, then items still without one take the first free character. Items Alpha
            // and Apex get a and p respectively.
            boolean mnemonics2 = DialogUtil.isAddingMnemonics();
            if (mnemonics2)
                mnemonics = new HashSet<Character>();

            for (int i = 0; i < len; ++i) {
                WebSearchService service = services[i];

                JMenuItem mi = menu.add(service.name);
                mi.addActionListener(this);
                // A service named Dict gets the action command [Dict], which actionPerformed hands
                // to the command.
                mi.setActionCommand("[" + service.name + "]");
                this.menuItems[i] = mi;

                if (mnemonics2) {
                    setMnemonic(mi, true, mnemonics);
                }

                // Without a known icon the item is marked non-iconic through the base class.
                IconResource icon = getServiceIcon(service.requestURI);
                if (icon != null) {
                    mi.setIcon(icon);
                    mi.setDisabledIcon(icon);
                } else {
                    setNonIconic(mi); // AppMenuItems
                }
            }

            if (mnemonics2) {
                for (JMenuItem mi : this.menuItems)
                    setMnemonic(mi, false, mnemonics);
            }

            // With no services, a single prompt item is added that fires the editPreferencesAction
            // part when it exists and is an AppAction; hasMenuItems stays false, so that item is
            // never disabled here.
            if (len > 0) {
                this.hasMenuItems = true;
            } else {
                JMenuItem mi = menu.add(Msg.msg("WSMI.addServices"));

                AppPart cmd = app.getPart("editPreferencesAction");
                if (cmd != null && cmd instanceof AppAction)
                    mi.addActionListener((AppAction) cmd);
            }
        }

        // Runs on every opening, since the selection may have changed since the last one.
        if (this.hasMenuItems) {
            // Enable menu items if some text is selected in the active
            // document view.
            boolean enabled = false;
            DocumentView docView = app.getActiveDocumentView();
            if (docView != null && this.webSearchCmd != null) {
                String searchText = WebSearch.getSelectedChars(docView, 
                    docView.getMarkManager(), true);
                // Enabled only when getSelectedChars returns text; with no active view or no
                // command, every item is disabled.
                enabled = (searchText != null);
            }

            for (JMenuItem mi : this.menuItems)
                mi.setEnabled(enabled);
        }
    }

    // Gives the menu item, unless it already has one, the first letter or
    // digit of its text not yet used as a mnemonic. When updateSet is true,
    // only the first letter or digit is considered.
    private static final void setMnemonic(JMenuItem mi,
                                          boolean updateSet,
                                          Set<Character> mnemonics)
    {
        // An item whose displayed mnemonic index is already set keeps it; a new Swing menu item
        // starts at -1.
        if (mi.getDisplayedMnemonicIndex() >= 0) {
            // Considered taken.
            return;    
        }

        String text = mi.getText();
        final int len = text.length();

        for (int i = 0; i < len; ++i) {
            char ch = text.charAt(i);
            // Only ASCII letters and digits qualify, and they are lowercased, so A and a count as
            // the same mnemonic.
            if ((ch >= 'a' && ch <= 'z') ||
                (ch >= 'A' && ch <= 'Z') ||
                (ch >= '0' && ch <= '9')) {
                ch = Character.toLowerCase(ch);

                Character ch2 = Character.valueOf(ch);
                if (!mnemonics.contains(ch2)) {
                    mi.setMnemonic(ch);
                    mi.setDisplayedMnemonicIndex(i);
                    mnemonics.add(ch2);
                    break;
                } else if (updateSet) {
                    // ch is taken.
                    break;
                }
            }
        }
    }

    public void menuDeselected(MenuEvent event)
    {
    }

    public void menuCanceled(MenuEvent event)
    {
    }

    // ActionListener
    //-------------------------------------------------------------------------

    public void actionPerformed(ActionEvent event)
    {
        DocumentView docView = app.getActiveDocumentView();

        if (docView != null) {
            String actionCommand = event.getActionCommand();

            // Both calls pass -1 for the two trailing arguments; execute runs only when prepare
            // returns true.
            if (this.webSearchCmd.prepare(docView, actionCommand, -1, -1))
                this.webSearchCmd.execute(docView, actionCommand, -1, -1);
        }
    }

    // Pairs of (substring of the request URI, icon resource name).
    private static final String[] SERVICE_ICONS = {
        "translate.google.",     "translate.google.png",
        ".google.",              "google.png",
        ".wikipedia.",           "wikipedia.png",
        ".wiktionary.",          "wiktionary.png",
        ".thefreedictionary.",   "thefreedictionary.png",
        ".yahoo.",               "yahoo.png",
        ".bing.",                "bing.png",
        "duckduckgo.",           "duckduckgo.png"
    };

    /**
     * Shared by all instances, created on the first match and keyed by icon resource name, so each
     * icon is loaded once.
     */
    private static LinearHashtable<String, IconResource> serviceIcons;

    /**
     * Patterns are tried in table order and the first substring found wins, so a longer pattern
     * placed before a shorter one it contains takes precedence. A URI matching no pattern gives
     * null.
     */
    public static IconResource getServiceIcon(String requestURI)
    {
        for (int i = 0; i < SERVICE_ICONS.length; i += 2) {
            if (requestURI.indexOf(SERVICE_ICONS[i]) >= 0) {
                String path = SERVICE_ICONS[i+1];

                IconResource icon = null;
                if (serviceIcons == null) {
                    serviceIcons = new LinearHashtable<String, IconResource>();
                } else {
                    icon = serviceIcons.get(path);
                }
                if (icon == null) {
                    icon = new IconResource(WebSearchMenuItems.class, path);
                    serviceIcons.put(path, icon);
                }

                return icon;
            }
        }

        return null;
    }
}
