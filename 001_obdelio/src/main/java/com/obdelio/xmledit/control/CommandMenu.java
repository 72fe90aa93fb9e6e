package com.obdelio.xmledit.control;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.PlaceholderIcon;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetPanel;
import com.obdelio.xmledit.gadget.RootGadget;

import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * A menu of command items. An item that is itself a CommandMenu becomes a submenu, an item with a
 * null label becomes a separator, and any other item becomes a clickable entry.
 */
public final class CommandMenu extends CommandItem
{
    public CommandItem[] items;

    /**
     * A command that receives the Swing ActionEvent when chosen from a popup menu. The menu calls
     * actionPerformed instead of doing its own prepare/execute, so the command can inspect the
     * event.
     */
    public static interface Action extends Command
    {
        public void actionPerformed(
            ActionEvent e, Gadget gadget, String parameter, int x, int y);
    }

    /**
     * Only actionPerformed looks at the modifiers. prepareCommand and executeCommand always
     * delegate to defaultCmd, so key bindings and the enabled state of menu items only ever
     * reflect defaultCmd.
     */
    public static final class Action2 implements Action
    {
        /**
         * Command that is selected normally.
         */
        public final Command defaultCmd;

        /**
         * Bits representing keyboard modifiers of which at least one must be
         * pressed by the user in order for the <code>altCmd</code> command to
         * be selected.
         */
        public final int modifiers;

        /**
         * Command that is selected instead of <code>defaultCmd</code>, when
         * one of the keyboard keys represented by <code>modifiers</code> is
         * pressed at the same time.
         */
        public final Command altCmd;

        /**
         * Parameter used in place of the parameter specified in the
         * corresponding item of the command menu, when the alternative command
         * is used instead of the default command.
         */
        public final String altCmdParam;

        public Action2(
            Command defaultCmd,
            int modifiers,
            Command altCmd,
            String altCmdParam)
        {
            this.defaultCmd = defaultCmd;
            this.modifiers = modifiers;
            this.altCmd = altCmd;
            this.altCmdParam = altCmdParam;
        }

        @Override
        public boolean prepareCommand(
            Gadget gadget, String parameter, int x, int y)
        {
            return defaultCmd.prepareCommand(gadget, parameter, x, y);
        }

        @Override
        public CommandResult executeCommand(
            Gadget gadget, String parameter, int x, int y)
        {
            return defaultCmd.executeCommand(gadget, parameter, x, y);
        }

        @Override
        public void actionPerformed(
            ActionEvent e, Gadget gadget, String parameter, int x, int y)
        {
            Command cmd;
            String p;
            int mask = e.getModifiers();

            // Any one of the modifier bits is enough. With modifiers set to 0, altCmd is never
            // chosen.
            if ((mask & modifiers) != 0) {
                cmd = altCmd;
                p = altCmdParam;
            } else {
                cmd = defaultCmd;
                p = parameter;
            }

            // The chosen command is prepared again here. The menu item was enabled using
            // defaultCmd, so altCmd with altCmdParam has not been checked yet.
            if (cmd.prepareCommand(gadget, p, x, y)) {
                cmd.executeCommand(gadget, p, x, y);
            }
        }
    }

    // ------------------------------------------------------------------------
    // Command menu
    // ------------------------------------------------------------------------

    public CommandMenu(String label, CommandItem[] items)
    {
        super(label, null, null, null, null, null);
        this.items = items;
    }

    public CommandMenu copy()
    {
        return (CommandMenu) doCopy();
    }

    /**
     * clone() shares the items array, so a new array of item copies replaces it. A null returned
     * by an item's doCopy is stored in the copy as is.
     */
    @Override
    protected CommandItem doCopy()
    {
        final CommandMenu menu;

        try {
            menu = (CommandMenu) clone();
        } catch (CloneNotSupportedException cnse) {
            return null;
        }

        final int n = items.length;

        menu.items = new CommandItem[n];

        for (int i = 0; i < n; ++i) {
            menu.items[i] = items[i].doCopy();
        }

        return menu;
    }

    /**
     * XOR ignores item order, while equals does not, but equal menus still hash alike. Two equal
     * items cancel each other out, and a null label adds nothing.
     */
    @Override
    public int hashCode()
    {
        int x = 0;
        if (label != null) x ^= label.hashCode();

        for (CommandItem b : items) {
            x ^= b.hashCode();
        }

        return x;
    }

    @Override
    public boolean equals(Object o)
    {
        // Only label and items are compared, the same fields hashCode uses.
        if (o == null || !(o instanceof CommandMenu)) {
            return false;
        }

        final CommandMenu menu = (CommandMenu) o;

        final int n = items.length;

        if (n == menu.items.length) {
            if (ObjectUtil.equals(label, menu.label)) {
                for (int i = 0; i < n; ++i) {
                    if (!items[i].equals(menu.items[i])) {
                        return false;
                    }
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Same as {@link #showMenu(CommandMenu,Gadget,int,int,boolean)} with
     * <code>alignRight</code> set to false.
     */
    public static void showMenu(CommandMenu menu, Gadget gadget, int x, int y)
    {
        showMenu(menu, gadget, x, y, false);
    }

    /**
     * Displays the command menu given by <code>menu</code>.
     *
     * @param menu  the non-null CommandMenu whose items should be displayed by
     *   this popup menu.
     *
     * @param gadget a gadget, in coordinates local to which the coordinates
     *   <code>x</code>, <code>y</code> are specified.
     *
     * @param x x-coordinate, in coordinates local to <code>gadget</code>,
     *   where located the mouse pointer at the time this popup menu is
     *   activated.
     *
     * @param y y-coordinate.
     *
     * @param alignRight whether to display the right side of the popup menu at
     *   (<code>x</code>, <code>y</code>) instead of the left side (which is
     *   the default).
     */
    public static void showMenu(
        CommandMenu menu, Gadget gadget, int x, int y, boolean alignRight)
    {
        // The gadget and the gadget-local point are saved because the loop below rewrites gadget,
        // x and y. Commands must receive the original values.
        Gadget clickedGadget = gadget;
        final int clickedX = x;
        final int clickedY = y;

        // Compute (x, y) in the coordinates local to the RootGadget panel.

        while (gadget.parent != null) {
            x += gadget.x;
            y += gadget.y;

            gadget = gadget.parent;
        }

        // If the topmost ancestor is not a RootGadget, there is no panel to show the popup on, and
        // nothing is shown.
        if (!(gadget instanceof RootGadget)) {
            return;
        }

        final RootGadget root = (RootGadget) gadget;
        final GadgetPanel panel = root.getGadgetPanel();

        // Take into account the insets of the RootGadget panel.

        final Insets insets = panel.getInsets();

        x += insets.left;
        y += insets.top;

        // --------------------------------------------------------------------

        JPopupMenu jmenu = new JPopupMenu();

        if (menu.label != null) {
            jmenu.setLabel(menu.label);
        }

        // Items are added before the alignRight shift because the preferred width depends on them.
        addMenuItems(jmenu, null, menu, clickedGadget, 
                new Point(clickedX, clickedY));

        // Moving left by the preferred width puts the popup's right edge at x.
        if (alignRight) {
            x -= jmenu.getPreferredSize().width;
        }

        jmenu.show(panel, x, y);
    }

    /**
     * Exactly one of jmenu1 and jmenu2 is non-null: the popup at the top level, or a JMenu when
     * recursing into a submenu.
     */
    private static void addMenuItems(
        JPopupMenu jmenu1, JMenu jmenu2, final CommandMenu menu, 
        final Gadget gadget, final Point point)
    {
        final CommandItem[] items = menu.items;

        // If any item at this level has an icon, every entry gets one, with a placeholder where
        // none is given, so the labels line up. Each submenu decides this for itself.
        boolean hasIcons = false;

        for (final CommandItem b : items) {
            if (b.icon != null) {
                hasIcons = true;
                break;
            }
        }

        for (final CommandItem b : items) {
            if (b instanceof CommandMenu) {
                JMenu subMenu = new JMenu(b.label);

                if (jmenu1 == null) {
                    jmenu2.add(subMenu);
                } else {
                    jmenu1.add(subMenu);
                }

                addMenuItems(null, subMenu, (CommandMenu) b, gadget, point);
            } else if (b.label == null) {
                if (jmenu1 == null) {
                    jmenu2.addSeparator();
                } else {
                    jmenu1.addSeparator();
                }
            } else {
                String label = menuItemLabel(b);
                JMenuItem mi;

                if (jmenu1 == null) {
                    mi = jmenu2.add(label);
                } else {
                    mi = jmenu1.add(label);
                }

                if (hasIcons) {
                    Icon icon = PlaceholderIcon.getSmallInstance();

                    if (b.icon != null) {
                        icon = new IconResource(b.icon);
                    }

                    mi.setIcon(icon);
                    mi.setDisabledIcon(icon);
                }

                String toolTip = b.toolTip;

                if (toolTip != null) {
                    // A Swing tooltip in plain text does not break lines at '\n', so multi-line
                    // text is converted to HTML.
                    if (toolTip != null && (toolTip.indexOf('\n') >= 0)) {
                        toolTip = DialogUtil.multiLineToHTML(toolTip);
                    }

                    mi.setToolTipText(toolTip);
                }

                // Each command is prepared once when the menu is built. Items whose command
                // refuses are disabled and get no listener.
                final Command command = commandOrGadget(b.command, gadget);
                final boolean enabled = 
                    command.prepareCommand(gadget, b.parameter, point.x, point.y);

                mi.setEnabled(enabled);

                if (enabled) {
                    mi.addActionListener(
                        new ActionListener() {
                            public void actionPerformed(ActionEvent e) {
                                // At click time, Action commands decide for themselves from the
                                // event. Other commands are prepared again because state may have
                                // changed since the menu was shown.
                                if (command instanceof Action) {
                                    Action act = (Action) command;

                                    act.actionPerformed(
                                        e, gadget, b.parameter, 
                                        point.x, point.y);
                                } else {
                                    if (command.prepareCommand(
                                        gadget, b.parameter, point.x, point.y))
                                    {
                                        command.executeCommand(
                                            gadget, b.parameter, 
                                            point.x, point.y);
                                    }
                                }
                            }
                        }
                    );
                }
            }
        }
    }

    /**
     * With a shortcut, the text becomes HTML, so the label and the shortcut are escaped, e.g.
     * "A<B" becomes "A&lt;B". Without a shortcut, the label is returned unescaped as plain text.
     */
    private static String menuItemLabel(CommandItem b)
    {
        if (b.shortcut == null) {
            return b.label;
        } else {
            StringBuilder sb = new StringBuilder();

            sb.append("<html><b>");
            XMLText.escapeXML(b.label, sb);
            sb.append("</b>&nbsp;&nbsp;&nbsp;&nbsp;<small style=\"color: ");
            sb.append(AWTUtil.toHexString(HintLabel.getHintForeground()));
            sb.append("\">");
            XMLText.escapeXML(b.shortcut, sb);
            sb.append("</small>");

            return sb.toString();
        }
    }

    /**
     * If command != null, returns it, else returns gadget being cast to a
     * Command if gadget implements Command, else returns
     * {@link FalseCommand#INSTANCE}.
     */
    /* package */ static Command commandOrGadget(Command command, Gadget gadget)
    {
        // The FalseCommand fallback refuses prepareCommand, so its menu item is shown disabled.
        if (command == null) {
            if (gadget instanceof Command) {
                command = (Command) gadget;
            } else {
                command = FalseCommand.INSTANCE;
            }
        }
        return command;
    }
}
