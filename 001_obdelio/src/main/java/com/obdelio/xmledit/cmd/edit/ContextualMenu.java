/*
 * Shows a popup command menu for a point in a document view. doExecute first moves the selection
 * to the clicked node or text, unless the click falls inside the current selection. Registered
 * "contextualMenu" commands then get a chance to handle the click themselves,
 * configuration-specific ones first, and the first one whose prepare succeeds replaces the menu.
 * Otherwise buildMenu runs every prepared "contextualMenuItems" command while menu capture is on,
 * so their contributed menus collect in a list. It then flattens those menus into one root menu
 * with separators and overflow "more" submenus. The point, text offset and both lists are instance
 * fields reused and cleared on each call.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.util.ArrayUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.Command;
import com.obdelio.xmledit.control.CommandItem;
import com.obdelio.xmledit.control.CommandMenu;
import com.obdelio.xmledit.control.CommandRegistry;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextOffset;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class ContextualMenu extends ShowMenu {
    public ContextualMenu() {
        super(null);
    }

    // Contextual menu ----------------------------------------------------

    public CommandResult doExecute(DocumentView view, String parameter,
                                   int x, int y) {
        // Without a dialog parent the command stops before the selection or any menu is touched.
        if (view.getDialogParent() == null) {
            return CommandResult.STOPPED;
        }

        // Capture is switched off so the "contextualMenu" commands run below cannot add to a
        // leftover capture list.
        setCapturedContextualMenus(view, null);

        menuList.clear();
        menuItemList.clear();

        point.x = x;
        point.y = y;
        // updateSelection may move point.y to the bottom of the caret, and showMenu uses that
        // adjusted point, so the menu can open just below the clicked text line.
        updateSelection(view, point, textOffset);

        // Give a chance to user-defined commands to do their thing.

        CommandRegistry cmdRegistry = view.getCommandRegistry();
        String configuration = (String)
            view.getDocument().getProperty(Constants.CONFIGURATION_NAME_PROPERTY);

        // The configuration-specific category is the configuration name plus " contextualMenu",
        // for example "mycfg contextualMenu". Its commands are tried before the generic ones, and
        // the first that prepares returns its own result.
        if (configuration != null) {
            for (Command cmd :
                     cmdRegistry.getAllCommands(configuration + " contextualMenu")) {
                // Registered commands that are not CommandBase are skipped.
                if (cmd instanceof CommandBase) {
                    CommandBase cmd2 = (CommandBase) cmd;

                    if (cmd2.prepare(view, null, x, y)) {
                        return cmd2.doExecute(view, null, x, y);
                    }
                }
            }
        }

        for (Command cmd : cmdRegistry.getAllCommands("contextualMenu")) {
            if (cmd instanceof CommandBase) {
                CommandBase cmd2 = (CommandBase) cmd;

                if (cmd2.prepare(view, null, x, y)) {
                    return cmd2.doExecute(view, null, x, y);
                }
            }
        }

        // The shared lists are passed in; buildMenu returns null when no command contributed an
        // item, which is reported as FAILED.
        this.menu = buildMenu(view, x, y, configuration, menuList, menuItemList);
        if (menu == null) {
            return CommandResult.FAILED;
        }

        return showMenu(menu, view, point.x, point.y);
    }

    /**
     * Keeps the selection when the click is inside it. Otherwise it takes the node under the
     * point, lifting non-element nodes to their parent element. If text was picked directly inside
     * that element, the caret goes there and node selection is dropped; otherwise the element is
     * selected and the caret kept inside it. All mark changes sit between beginMark and endMark.
     */
    private static final void updateSelection(DocumentView view, Point point,
                                              TextOffset textOffset) {
        if (view.selectionContains(point.x, point.y)) {
            return;
        }

        Node node = view.viewToModel(point.x, point.y);

        if (node != null &&
            node.getType() != Node.Type.ELEMENT) {
            node = node.getParentElement();
        }

        if (node != null) {
            boolean textPicked = view.pickText(point.x, point.y, textOffset);

            MarkManager markManager = view.getMarkManager();

            markManager.beginMark();
            markManager.remove("MARK");
            markManager.remove("SELECTED2");

            // The picked text must be a direct child of the element under the point; text
            // belonging to another element leads to selecting the element instead.
            if (textPicked && textOffset.text.getParent() == node) {
                markManager.remove("SELECTED");
                markManager.set("DOT", textOffset.text, textOffset.offset,
                                true);

                Rectangle rect =
                    view.modelToView(textOffset.text, textOffset.offset);

                if (rect != null) {
                    // The last pixel row of the caret box: for rect.y 40 and height 16, point.y
                    // becomes 55.
                    point.y = rect.y + rect.height - 1;
                }
            } else {
                markManager.set("SELECTED", node);

                view.ensureDotIsInside(node);
            }
            markManager.endMark();
        }
    }

    /**
     * Holds the menus captured from item commands; buildMenu clears it once their items are moved.
     */
    private ArrayList<CommandMenu> menuList;

    private Point point;
    private TextOffset textOffset;
    private ArrayList<CommandItem> menuItemList;

    {
        point = new Point();
        textOffset = new TextOffset();
        menuList = new ArrayList<CommandMenu>();
        menuItemList = new ArrayList<CommandItem>();
    }

    /**
     * A contributed group goes into a new "more" submenu when adding it to a non-empty menu would
     * take that menu past 25 entries, separators included.
     */
    private static final int MAX_ITEMS_PER_MENU = 25;

    /**
     * Builds the menu without showing it, using fresh lists; returns null when the view has no
     * document or nothing was contributed.
     */
    public static CommandMenu buildMenu(DocumentView view, int x, int y) {
        Document doc = view.getDocument();
        if (doc == null) {
            return null;
        }

        String configuration = (String)
            doc.getProperty(Constants.CONFIGURATION_NAME_PROPERTY);

        return buildMenu(view, x, y, configuration,
                         new ArrayList<CommandMenu>(),
                         new ArrayList<CommandItem>());
    }

    /**
     * numItems counts entries in the current target, which is the root list while lastMenu is null
     * and the newest "more" submenu afterwards. For groups of 20 and 10, the root gets 20 items,
     * then a separator (21). Since 21 + 10 > 25, a "more" submenu follows in the root and the 10
     * items go inside it. A single group longer than 25 entering an empty target is never split.
     */
    private static CommandMenu buildMenu(DocumentView view, int x, int y,
                                         String configuration,
                                         List<CommandMenu> cmdMenus,
                                         List<CommandItem> cmdItems) {
        CommandMenu menu = null;

        CommandRegistry cmdRegistry = view.getCommandRegistry();

        // Capture the menus contributed by commands into cmdMenus.
        setCapturedContextualMenus(view, cmdMenus);
        // The finally block turns capture off even if a command throws, so later commands do not
        // add to this list.
        try {
            if (configuration != null) {
                for (Command cmd :
                         cmdRegistry.getAllCommands(configuration + " contextualMenuItems")) {
                    if (cmd instanceof CommandBase) {
                        CommandBase cmd2 = (CommandBase) cmd;

                        // Unlike the "contextualMenu" pass, every prepared item command runs and
                        // results are ignored; only their captured menus matter.
                        if (cmd2.prepare(view, null, x, y)) {
                            cmd2.doExecute(view, null, x, y);
                        }
                    }
                }
            }

            for (Command cmd : cmdRegistry.getAllCommands("contextualMenuItems")) {
                if (cmd instanceof CommandBase) {
                    CommandBase cmd2 = (CommandBase) cmd;

                    if (cmd2.prepare(view, null, x, y)) {
                        cmd2.doExecute(view, null, x, y);
                    }
                }
            }
        } finally {
            setCapturedContextualMenus(view, null);
        }

        // Move the items of the captured menus into cmdItems, separated by
        // separators. When a menu gets too long, the rest goes into a
        // "more" submenu.
        CommandMenu lastMenu = null;
        int numItems = 0;

        for (Iterator<CommandMenu> i = cmdMenus.iterator(); i.hasNext();) {
            CommandMenu cmdMenu = i.next();

            CommandItem[] cmdItems_ = cmdMenu.items;
            // Empty contributed menus add neither items nor separators.
            if (cmdItems_ == null || cmdItems_.length == 0) {
                continue;
            }

            if (lastMenu != null) {
                if (numItems > 0) {
                    lastMenu.items =
                        ArrayUtil.append(lastMenu.items, new CommandItem());
                    ++numItems;
                }
            } else {
                if (numItems > 0) {
                    cmdItems.add(new CommandItem());
                    ++numItems;
                }
            }

            if (numItems > 0 &&
                numItems + cmdItems_.length > MAX_ITEMS_PER_MENU) {
                // Create a new submenu.

                CommandMenu cmdMenu2 =
                    new CommandMenu(Msg.msg("CM.more"), new CommandItem[0]);

                if (lastMenu != null) {
                    lastMenu.items =
                        ArrayUtil.append(lastMenu.items, cmdMenu2);
                } else {
                    cmdItems.add(cmdMenu2);
                }

                lastMenu = cmdMenu2;
                numItems = 0;
            }

            if (lastMenu != null) {
                // Inserting at numItems appends, because numItems always equals the target
                // submenu's current length.
                lastMenu.items =
                    ArrayUtil.insert(lastMenu.items,
                                     numItems, cmdItems_);
            } else {
                Collections.addAll(cmdItems, cmdItems_);
            }
            numItems += cmdItems_.length;
        }

        cmdMenus.clear();

        int n = cmdItems.size();

        if (n > 0) {
            CommandItem[] items = new CommandItem[n];
            cmdItems.toArray(items);
            // The reused list is emptied once its contents are copied into the array.
            cmdItems.clear();

            menu = new CommandMenu(null, items);
        }

        return menu;
    }
}
