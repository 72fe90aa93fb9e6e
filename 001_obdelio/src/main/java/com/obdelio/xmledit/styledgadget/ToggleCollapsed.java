package com.obdelio.xmledit.styledgadget;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.ImageResource;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.xmledit.control.Command;
import com.obdelio.xmledit.control.CommandItem;
import com.obdelio.xmledit.control.CommandMenu;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.RootGadget;
import com.obdelio.xmledit.styled.Style;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

/**
 * A gadget which is responsible for collapsing/expanding (toggling)
 * its closest ancestor {@link CollapsibleDivision division}.
 *
 * <p>The arrow looks down (<code>expanded-down.png</code>)
 * when the associated division is expanded. It looks right
 * (<code>collapsed-right.png</code>) otherwise.
 *
 * <p>When the mouse is single-clicked on a <code>ToggleCollapsed</code>,
 * its division is expanded or collapsed. When the mouse is double-clicked
 * on a <code>ToggleCollapsed</code>, its associated division and all its
 * descendant divisions are collapsed or expanded together.
 *
 * <p>When the popup-mouse is pressed, a menu of commands is displayed.
 * The following commands are always available:
 *
 * <dl>
 * <dt><code>collapseAll</code>
 * <dd>collapses all divisions contained by this <code>ToggleCollapsed</code>'s
 * closest ancestor {@link CollapsibleDivision division}
 * <dt><code>expandAll</code>
 * <dd>expands all divisions contained by this <code>ToggleCollapsed</code>'s
 * closest ancestor {@link CollapsibleDivision division}
 * </dl>
 *
 * <p>The following menu items are only available when
 * {@link #getAddShowLevelMenuItems()} returns <code>true</code>.
 *
 * <dl>
 * <dt><code>showLevel <em>n</em></code>
 * <dd>collapses/expands divisions so that only the divisions of levels
 * from 1&nbsp;to&nbsp;<code><em>n</em></code> are shown
 * (<code><em>n</em></code> ranges from 1 to 9).
 * </dl>
 */
public class ToggleCollapsed extends Box implements Command {
    private Image collapsedImage;
    private Image expandedImage;
    /**
     * Derived lazily from expandedImage in paintContent. The image setters set it back to null so
     * it is rebuilt on the next paint.
     */
    private Image disabledImage;
    private String toolTip;
    private boolean hideWhenDisabled;
    private boolean addShowLevelMenuItems;

    /**
     * Encodes the current state of this <code>ToggleCollapsed</code>, i.e.:
     * <ul>
     * <li>its division is collapsible (or not),
     * <li>its division is collapsed (or not).
     * </ul>
     */
    private byte state;

    //-----------------------------------------------------------------

    /**
     * Creates a <code>ToggleCollapsed</code> with the default style.
     */
    public ToggleCollapsed() {
        this(DEFAULT_STYLE);
    }

    /**
     * Creates a <code>ToggleCollapsed</code> with the specified style.
     *
     * @param style style
     */
    public ToggleCollapsed(Style style) {
        super(style);

        // HPAD is static and 0 until the first constructor call sets it, so the scaling is
        // computed once for all instances.
        if (HPAD == 0) {
            // Handles HiDPI screens.
            HPAD = AWTUtil.px(1);
        }

        // Handles HiDPI screens.
        collapsedImage = ImageResource.get(ToggleCollapsed.class,
            "collapsed-right.png", style.color, null);
        expandedImage = ImageResource.get(ToggleCollapsed.class,
            "expanded-down.png", style.color, null);
        disabledImage = null;
    }

    //-- Look

    /**
     * Sets the displayed image when the <code>ToggleCollapsed</code> is
     * collapsed.
     *
     * @param collapsedImage displayed image when the
     * <code>ToggleCollapsed</code> is collapsed; by default, a right-looking
     * arrow
     */
    public void setCollapsedImage(Image collapsedImage) {
        this.collapsedImage = collapsedImage;
        // Cleared so paintContent builds the disabled image again.
        disabledImage = null;
    }

    /**
     * Returns the displayed image when the <code>ToggleCollapsed</code> is
     * collapsed.
     *
     * @return displayed image when the <code>ToggleCollapsed</code> is
     * collapsed
     */
    public Image getCollapsedImage() {
        return collapsedImage;
    }

    /**
     * Sets the displayed image when the <code>ToggleCollapsed</code> is
     * expanded.
     *
     * @param expandedImage displayed image when the
     * <code>ToggleCollapsed</code> is expanded; by default, a down-looking
     * arrow
     */
    public void setExpandedImage(Image expandedImage) {
        this.expandedImage = expandedImage;
        disabledImage = null;
    }

    /**
     * Returns the displayed image when the <code>ToggleCollapsed</code> is
     * expanded.
     *
     * @return displayed image when the <code>ToggleCollapsed</code> is
     * expanded
     */
    public Image getExpandedImage() {
        return expandedImage;
    }

    //-- Multifaceted appearance

    /**
     * Sets text to be displayed in a tooltip balloon which pops up when
     * the mouse stays over the <code>ToggleCollapsed</code>.
     *
     * @param toolTip text used as tooltip
     */
    public void setToolTip(String toolTip) {
        this.toolTip = toolTip;
    }

    @Override
    public String getToolTip(int x, int y) {
        return this.toolTip;
    }

    /**
     * Specifies whether nothing is rendered when this
     * <code>ToggleCollapsed</code> does not represent a collapsible division.
     * By default, a disabled image is rendered in that case.
     * The size of the <code>ToggleCollapsed</code> is unchanged.
     *
     * @param hideWhenDisabled <code>true</code> to render nothing when
     * the division is not collapsible
     */
    public void setHideWhenDisabled(boolean hideWhenDisabled) {
        this.hideWhenDisabled = hideWhenDisabled;
    }

    /**
     * Returns <code>true</code> when this <code>ToggleCollapsed</code>
     * is not rendered when it represents a non-collapsible division.
     *
     * @return <code>true</code> when this <code>ToggleCollapsed</code>
     * is not rendered when it represents a non-collapsible division
     */
    public boolean getHideWhenDisabled() {
        return hideWhenDisabled;
    }

    /**
     * Sets whether this <code>ToggleCollapsed</code>'s popup menu
     * includes a number of <code>showLevel</code> commands or not.
     *
     * @param addShowLevelMenuItems <code>true</code> to add 9
     * <code>showLevel</code> commands to this <code>ToggleCollapsed</code>'s
     * menu
     */
    public void setAddShowLevelMenuItems(boolean addShowLevelMenuItems) {
        this.addShowLevelMenuItems = addShowLevelMenuItems;
    }

    /**
     * Returns <code>true</code> when this <code>ToggleCollapsed</code>'s
     * popup menu includes a number of <code>showLevel</code> commands.
     *
     * @return <code>true</code> when this <code>ToggleCollapsed</code>'s
     * popup menu includes a number of <code>showLevel</code> commands
     */
    public boolean getAddShowLevelMenuItems() {
        return addShowLevelMenuItems;
    }

    //-----------------------------------------------------------------

    @Override
    public void layoutContent(int availWidth, int availHeight,
    boolean layoutChildren) {
        // Size comes from collapsedImage only, plus HPAD on each side. It stays the same in every
        // state, even when hidden, so toggling never changes the layout.
        this.width = ImageResource.getImageWidth(collapsedImage) + HPAD*2;
        this.height = ImageResource.getImageHeight(collapsedImage);

        // State is read only during layout. Painting shows the division as it was at the last
        // layout, hence the refresh calls after each change.
        CollapsibleDivision division = findCollapsibleDivision();
        updateState(division);
    }

    /**
     * Finds the closest ancestor (of this <code>ToggleCollapsed</code>)
     * which is a {@link CollapsibleDivision collapsible division}.
     *
     * @return the closest collapsible division or <code>null</code>
     */
    public CollapsibleDivision findCollapsibleDivision() {
        // The search starts with this gadget itself and walks up through parent links.
        for (Gadget g = this; g != null; g = g.parent) {
            if (g instanceof CollapsibleDivision) {
                return (CollapsibleDivision) g;
            }
        }

        return null;
    }

    /**
     * Updates this <code>ToggleCollapsed</code>'s current state.
     *
     * <p>This method is called when laying out this gadget.
     *
     * @param division this <code>ToggleCollapsed</code>'s closest
     * ancestor division (can be <code>null</code>)
     */
    public void updateState(CollapsibleDivision division) {
        // Cleared first. COLLAPSED is set only together with COLLAPSIBLE, so a non-collapsible
        // division is never drawn as collapsed.
        state = 0;

        if (division != null && division.isCollapsible()) {
            state |= COLLAPSIBLE;

            if (division.isCollapsed()) {
                state |= COLLAPSED;
            }
        }
    }

    //-----------------------------------------------------------------

    protected void paintContent(Graphics g) {
        Image image = null;
        if ((state & COLLAPSIBLE) != 0) {
            if ((state & COLLAPSED) != 0) {
                image = collapsedImage;
            } else {
                image = expandedImage;
            }
        } else if (! hideWhenDisabled) {
            // Built on first need and kept until an image setter clears it.
            if (disabledImage == null) {
                disabledImage = ImageResource.createDisabledImage(expandedImage);
            }

            image = disabledImage;
        }

        // null only when hidden: nothing is drawn, but the size is kept.
        if (image != null) {
            ImageResource.drawImage(g, image, HPAD, 0);
        }
    }

    //-----------------------------------------------------------------

    public boolean grabsMouseButton(MouseEvent event) {
        int modifiers = event.getModifiers();
        // Modifiers must match exactly, so a click with Shift or another extra key is not grabbed.
        return (modifiers == InputEvent.BUTTON1_MASK ||
            // Popup mouse button.
            modifiers == InputEvent.BUTTON3_MASK ||
            // macOS: PopupMouse is Ctrl-Button1.
            (SystemUtil.IS_MAC_OS &&
             modifiers == (InputEvent.BUTTON1_MASK | InputEvent.CTRL_MASK)));
    }

    public void handleMouseEvent(MouseEvent event) {
        int modifiers = event.getModifiers();

        // Toggling reacts to MOUSE_CLICKED, while the popup opens on MOUSE_PRESSED.
        if (modifiers == InputEvent.BUTTON1_MASK &&
            event.getID() == MouseEvent.MOUSE_CLICKED) {
            CollapsibleDivision division = findCollapsibleDivision();
            if (division != null && division.isCollapsible()) {
                // AWT reports a double click as a click with count 1 followed by one with count 2.
                // The first click has already toggled the division, and case 2 then applies that
                // new state to every descendant. Counts above 2 do nothing.
                switch (event.getClickCount()) {
                case 1:
                    division.setCollapsed(! division.isCollapsed());
                    division.refresh();
                    break;
                case 2:
                    com.obdelio.xmledit.cmd.select.ToggleCollapsed.collapseAll(
                        division, division.isCollapsed());
                    division.refresh();
                    break;
                }
            }
        } else if ((modifiers == InputEvent.BUTTON3_MASK ||
            (SystemUtil.IS_MAC_OS &&
             modifiers == (InputEvent.BUTTON1_MASK | InputEvent.CTRL_MASK))) &&
            // The popup menu is shown on mouse-pressed.
            event.getID() == MouseEvent.MOUSE_PRESSED) {
            // MENU2 holds MENU1's items followed by the showLevel items.
            CommandMenu.showMenu(
                (addShowLevelMenuItems ? MENU2 : MENU1),
                this, event.getX(), event.getY());
        }
    }

    //-----------------------------------------------------------------

    public boolean prepareCommand(Gadget source, String command,
    int eventX, int eventY) {
        // Every command is always enabled.
        return true;
    }

    public CommandResult executeCommand(Gadget source,
    String command, int eventX, int eventY) {
        if (command.equals("collapseAll")) {
            CollapsibleDivision division = findCollapsibleDivision();

            if (division != null) {
                com.obdelio.xmledit.cmd.select.ToggleCollapsed.collapseAll(
                    division, true);
                division.refresh();
            }
        } else if (command.equals("expandAll")) {
            CollapsibleDivision division = findCollapsibleDivision();

            if (division != null) {
                com.obdelio.xmledit.cmd.select.ToggleCollapsed.collapseAll(
                    division, false);
                division.refresh();
            }
        } else if (command.startsWith("showLevel")) {
            int level = -1;
            try {
                // "showLevel" is 9 characters long, so "showLevel 3" leaves " 3", which trims to
                // 3. A malformed or missing number leaves level at -1, and the command does
                // nothing.
                level = Integer.parseInt(command.substring(9).trim());
            } catch (NumberFormatException ignored) {
            }

            if (level >= 1) {
                RootGadget root = getRoot();
                if (root != null) {
                    // Levels are counted from the root, starting at 1, not from this gadget's
                    // division.
                    com.obdelio.xmledit.cmd.select.ToggleCollapsed.showLevel(
                        root, level, root, 1);
                    root.refresh();
                }
            }
        }

        // DONE is returned even when nothing was done (no division, bad level or unknown command).
        return CommandResult.DONE;
    }

    //------------------------------------------------------------------

    private static int HPAD;

    /**
     * Bit flags stored in the byte field state.
     */
    private static final int COLLAPSIBLE = 1 << 0;
    private static final int COLLAPSED = 1 << 1;

    private static final CommandMenu MENU1 = new CommandMenu(null, new CommandItem[] {
        new CommandItem(Msg.msg("TC.collapseAll"),
            null, null, null, null, "collapseAll"),

        new CommandItem(Msg.msg("TC.expandAll"),
            null, null, null, null, "expandAll")
    });

    /**
     * The static block below puts MENU1's items in front, giving collapseAll, expandAll,
     * separator, showLevel 1 to 9. It runs after both menus are built, so MENU1.items is already
     * set.
     */
    private static final CommandMenu MENU2 =
        new CommandMenu(null, new CommandItem[] {
        new CommandItem(), // separator

        new CommandItem(Msg.msg("TC.showLevel", 1),
            null, null, null, null, "showLevel 1"),
        new CommandItem(Msg.msg("TC.showLevel", 2),
            null, null, null, null, "showLevel 2"),
        new CommandItem(Msg.msg("TC.showLevel", 3),
            null, null, null, null, "showLevel 3"),
        new CommandItem(Msg.msg("TC.showLevel", 4),
            null, null, null, null, "showLevel 4"),
        new CommandItem(Msg.msg("TC.showLevel", 5),
            null, null, null, null, "showLevel 5"),
        new CommandItem(Msg.msg("TC.showLevel", 6),
            null, null, null, null, "showLevel 6"),
        new CommandItem(Msg.msg("TC.showLevel", 7),
            null, null, null, null, "showLevel 7"),
        new CommandItem(Msg.msg("TC.showLevel", 8),
            null, null, null, null, "showLevel 8"),
        new CommandItem(Msg.msg("TC.showLevel", 9),
            null, null, null, null, "showLevel 9")
    });

    static {
        // MENU2 starts with the items of MENU1.
        MENU2.items = ArrayUtil.insert(MENU2.items, 0, MENU1.items);
    }
}
