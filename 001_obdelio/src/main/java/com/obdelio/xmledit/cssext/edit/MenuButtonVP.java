/*
 * Base for buttons whose click pops up a menu of command choices instead of running one command.
 * Subclasses build the menu in getMenu, usually as text/parameter pairs passed to createMenu, and
 * each resulting item calls back this object's executeCommand with its parameter.
 */
package com.obdelio.xmledit.cssext.edit;

import com.obdelio.xmledit.control.Command;
import com.obdelio.xmledit.control.CommandItem;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetPanel;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GraphicsConfiguration;
import java.awt.Rectangle;
import java.util.ArrayList;

import javax.swing.JPopupMenu;

public abstract class MenuButtonVP extends ButtonBaseVP
    implements Command {
    /**
     * Maximum number of non-separator items on one menu level. It is computed on first use and
     * shared by every instance; -1 means it is not computed yet.
     */
    private static int maxItemsPerMenu = -1;

    public MenuButtonVP(Style style, StyledElementView view,
                        StyledElementViewPart.Role role) {
        super(style, view, role);
    }

    /**
     * Reporting a menu and no command, and ignoring the setters, keeps createGadget code that
     * tests hasCommand and hasMenu from attaching a default command here.
     */
    @Override
    public boolean hasCommand() {
        return false;
    }

    @Override
    public void setCommand(Command cmd) {
    }

    @Override
    public Command getCommand() {
        return null;
    }

    @Override
    public void setCommandParameter(String param) {
    }

    @Override
    public String getCommandParameter() {
        return null;
    }

    @Override
    public boolean hasMenu() {
        return true;
    }

    @Override
    public void setMenu(com.obdelio.xmledit.control.CommandMenu menu) {
    }

    /**
     * Builds a menu from pairs of (item text, command parameter). An empty
     * item text denotes a separator. Items which do not fit on screen are
     * moved to a "..." submenu.
     */
    protected final com.obdelio.xmledit.control.CommandMenu createMenu(
                                                            String[] items) {
        // The screen holding the gadget panel and the default popup font decide the size, and the
        // first caller fixes it for all later menus.
        if (maxItemsPerMenu < 0) {
            GadgetPanel panel = getGadgetPanel();
            JPopupMenu m = new JPopupMenu();
            Font f = m.getFont();

            if (f != null) {
                FontMetrics fm = panel.getFontMetrics(f);

                GraphicsConfiguration config = panel.getGraphicsConfiguration();
                Rectangle bounds = config.getBounds();
                int h = bounds.height;

                // This allows half the screen height in font-height rows; zero becomes 5 and
                // anything above 25 becomes 25. Example: a 1080 px screen with an 18 px font gives
                // 1080/36 = 30, which is clamped to 25 and becomes 24 after the overflow slot is
                // reserved.
                maxItemsPerMenu = h / (2*fm.getHeight()); // Empirical
                if (maxItemsPerMenu <= 0) {
                    maxItemsPerMenu = 5;
                } else {
                    if (maxItemsPerMenu > 25) {
                        maxItemsPerMenu = 25;
                    }
                }
            } else {
                maxItemsPerMenu = 20;
            }

            // We need one item for the "..." if 'items' is too long.
            --maxItemsPerMenu;
        }

        return doCreateMenu(items, null, 0);
    }

    /**
     * Builds one level starting at pair index i and recurses for the pairs that do not fit, so a
     * long list becomes a chain of nested submenus.
     */
    private final com.obdelio.xmledit.control.CommandMenu doCreateMenu(
                                        String[] items, String text, int i) {
        int n = items.length;
        if (i >= n) {
            return null;
        }

        ArrayList menuItems = new ArrayList();
        int length = 0;

        while (i < n) {
            // Separators do not count toward the limit. Example: with a limit of 24 and 30 item
            // pairs, 24 items stay here and 6 go to the submenu.
            if (length == maxItemsPerMenu) {
                break;
            }

            String itemText = items[i];
            String arg = items[i + 1];

            if (itemText.length() == 0) {
                menuItems.add(new CommandItem());
            } else {
                // Every item uses this object as its command, so choosing one calls executeCommand
                // with that item's parameter.
                menuItems.add(new CommandItem(itemText, null, null, null,
                                              this, arg));
                ++length;
            }

            i += 2;
        }

        // Pairs are left over only when the limit stopped the loop, and they become the last entry
        // of this level.
        if (i < n) {
            com.obdelio.xmledit.control.CommandMenu subMenu =
                doCreateMenu(items, "\u00B7\u00B7\u00B7", i);

            if (subMenu != null) {
                menuItems.add(subMenu);
                ++length;
            }
        }

        CommandItem[] subItems = new CommandItem[menuItems.size()];
        menuItems.toArray(subItems);
        return new com.obdelio.xmledit.control.CommandMenu(text, subItems);
    }

    @Override
    public boolean prepareCommand(Gadget gadget, String param, int x, int y) {
        return true;
    }
}
