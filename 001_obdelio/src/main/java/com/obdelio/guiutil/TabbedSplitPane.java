package com.obdelio.guiutil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.ItemSelectable;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import com.obdelio.util.ArrayUtil;

/**
 * A tabbed pane whose tabs ({@link Tab}) are either at the start or at the
 * end of the tab strip. Each of these two groups has its own selected tab.
 * When both groups have a selected tab, the components of the two are shown
 * side by side (vertical split) or one above the other (horizontal split),
 * separated by a separator which the user may drag.
 * <p>Tab selection changes are reported to {@link ItemListener}s: the item
 * of the {@link ItemEvent} is the tab. Tabs added, removed or moved are
 * reported to {@link TabsListener}s, always before the selection changes
 * which follow.
 * <p>Depending on its {@link DnDAction}, the user may drag a tab to the other
 * group, to another position (REORDER_TABS), to another pane accepting its
 * class (MOVE_TABS), or tear it off by dragging it out of all windows (a
 * {@link TearOffTab} only).
 */
public class TabbedSplitPane extends JComponent implements ItemSelectable
{
    /**
     * What the user may do by dragging a tab.
     */
    public enum DnDAction
    {
        /** Nothing. */
        NONE,
        /** Move it to another position in its pane. */
        REORDER_TABS,
        /** Move it to the other group or to another pane (also MOVE_TABS). */
        MOVE_TABS
    }

    /**
     * All the tabs, in order. A new array is made at each change.
     */
    protected Tab[] tabs = new Tab[0];

    private Tab.Side tabPlacement = Tab.Side.TOP;
    private boolean verticalSplit = true;
    private double horizontalRatio = 0.5;
    private double verticalRatio = 0.5;
    private boolean endTabAtOppositeSide;
    private boolean separatorRelief = true;
    private boolean separatorHandle;
    private boolean showTabFrame;
    private DnDAction dndAction = DnDAction.NONE;
    private Class<?>[] allowedTabClasses;
    private final int separatorSize = AWTUtil.px(6);

    // Set by doLayout.
    private Rectangle startStrip = new Rectangle();
    private Rectangle endStrip = startStrip;
    private Rectangle content = new Rectangle();
    private Rectangle separator;

    // Mouse.
    private Tab pressedTab;
    private Point pressPoint;
    private boolean dragging;
    private boolean draggingSeparator;
    private JWindow tabFrame;

    public TabbedSplitPane()
    {
        LookAndFeel.installColorsAndFont(this, "TabbedPane.background", 
                                         "TabbedPane.foreground", 
                                         "TabbedPane.font");
        setOpaque(true);
        setMinimumSize(new Dimension(0, 0));
        ToolTipManager.sharedInstance().registerComponent(this);

        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e)
            {
                pressed(e);
            }

            @Override
            public void mouseDragged(MouseEvent e)
            {
                dragged(e);
            }

            @Override
            public void mouseReleased(MouseEvent e)
            {
                released(e);
            }

            @Override
            public void mouseMoved(MouseEvent e)
            {
                setCursor((separator == null || 
                           !separator.contains(e.getPoint()))? null :
                          Cursor.getPredefinedCursor(
                              verticalSplit? Cursor.E_RESIZE_CURSOR : 
                              Cursor.N_RESIZE_CURSOR));
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    // -----------------------------------------------------------------------
    // Properties
    // -----------------------------------------------------------------------

    /**
     * Sets the side where the tab strip is drawn.
     */
    public void setTabPlacement(Tab.Side side)
    {
        tabPlacement = side;
        revalidate();
        repaint();
    }

    /**
     * When true, the components of the two selected tabs are side by side;
     * otherwise, one above the other.
     */
    public void setVerticalSplit(boolean vertical)
    {
        verticalSplit = vertical;
        revalidate();
        repaint();
    }

    /**
     * Sets the height of the top component, as a ratio of the room shared
     * by the two components in a horizontal split.
     */
    public void setHorizontalRatio(double ratio)
    {
        horizontalRatio = Math.max(0, Math.min(1, ratio));
        revalidate();
        repaint();
    }

    public double getHorizontalRatio()
    {
        return horizontalRatio;
    }

    /**
     * Sets the width of the left component, as a ratio of the room shared by
     * the two components in a vertical split.
     */
    public void setVerticalRatio(double ratio)
    {
        verticalRatio = Math.max(0, Math.min(1, ratio));
        revalidate();
        repaint();
    }

    /**
     * When true and the component of the end tabs is next to the side
     * opposite to the tab strip (e.g. tabs at the TOP and horizontal split),
     * the end tabs are drawn in a second strip at this opposite side.
     * Otherwise they are drawn at the end of the tab strip.
     */
    public void setEndTabAtOppositeSide(boolean opposite)
    {
        endTabAtOppositeSide = opposite;
        revalidate();
        repaint();
    }

    public void setSeparatorRelief(boolean relief)
    {
        separatorRelief = relief;
        repaint();
    }

    public void setSeparatorHandle(boolean handle)
    {
        separatorHandle = handle;
        repaint();
    }

    /**
     * When true, a small window showing the dragged tab follows the mouse.
     */
    public void setShowTabFrame(boolean show)
    {
        showTabFrame = show;
    }

    public void setDnDAction(DnDAction action)
    {
        dndAction = (action == null)? DnDAction.NONE : action;
    }

    /**
     * Sets the classes of the tabs which may be dropped into this pane from
     * another one; null (the default) for any tab.
     */
    public void setAllowedTabClasses(Class<?>... classes)
    {
        allowedTabClasses = classes;
    }

    // -----------------------------------------------------------------------
    // Tabs
    // -----------------------------------------------------------------------

    public int getTabCount()
    {
        return tabs.length;
    }

    public Tab getTab(int index)
    {
        return tabs[index];
    }

    /**
     * Returns all the tabs. The array must not be modified.
     */
    public Tab[] getAllTabs()
    {
        return tabs;
    }

    public int indexOfTab(Tab tab)
    {
        for (int i = 0; i < tabs.length; ++i) {
            if (tabs[i] == tab) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the tab whose component is or contains <code>component</code>,
     * null if none.
     */
    public Tab findTab(Component component)
    {
        for (Tab tab : tabs) {
            if (SwingUtilities.isDescendingFrom(component, tab.component)) {
                return tab;
            }
        }
        return null;
    }

    /**
     * Returns the selected tabs: that of the start group, then that of the
     * end group, if any.
     */
    public Tab[] getSelectedTabs()
    {
        Tab tab1 = selectedTab(true);
        Tab tab2 = selectedTab(false);
        if (tab1 == null) {
            return (tab2 == null)? new Tab[0] : new Tab[] { tab2 };
        } else {
            return (tab2 == null)? new Tab[] { tab1 } : new Tab[] { tab1, tab2 };
        }
    }

    /**
     * Returns true if the components of two tabs, one of each group, are
     * shown.
     */
    public boolean isSplit()
    {
        return selectedTab(true) != null && selectedTab(false) != null;
    }

    public Object[] getSelectedObjects()
    {
        return getSelectedTabs();
    }

    public void addTab(Tab tab)
    {
        addTab(tab, tabs.length);
    }

    /**
     * Inserts <code>tab</code> at <code>index</code> (out of range: at the
     * end), in its group. It is selected if its group has no selected tab.
     */
    public void addTab(Tab tab, int index)
    {
        if (tab.pane != null) {
            tab.pane.removeTab(tab);
        }
        if (index < 0 || index > tabs.length) {
            index = tabs.length;
        }

        tabs = ArrayUtil.insert(tabs, index, tab);
        tab.pane = this;
        tab.selected = false;
        add(tab.component);
        Tab selected = ensureSelection(tab.atStart, index);
        tabsChanged();

        fireTabsChanged(new TabsEvent(this, null, -1, tab, index, tab.atStart, 
                                      false));
        if (selected != null) {
            fireItemStateChanged(selected, ItemEvent.SELECTED);
        }
    }

    public void removeTab(Tab tab)
    {
        int index = indexOfTab(tab);
        if (index >= 0) {
            removeTab(index);
        }
    }

    /**
     * Removes the tab at <code>index</code>. If it was selected, the
     * nearest tab of its group is selected.
     */
    public void removeTab(int index)
    {
        Tab tab = tabs[index];
        boolean wasSelected = tab.selected;

        Tab[] list = new Tab[tabs.length - 1];
        System.arraycopy(tabs, 0, list, 0, index);
        System.arraycopy(tabs, index + 1, list, index, list.length - index);
        tabs = list;

        remove(tab.component);
        tab.component.setVisible(true);
        tab.pane = null;
        tab.selected = false;
        Tab selected = wasSelected? ensureSelection(tab.atStart, index) : null;
        tabsChanged();

        fireTabsChanged(new TabsEvent(this, tab, index, null, -1, false, false));
        if (wasSelected) {
            fireItemStateChanged(tab, ItemEvent.DESELECTED);
        }
        if (selected != null) {
            fireItemStateChanged(selected, ItemEvent.SELECTED);
        }
    }

    public void removeAllTabs()
    {
        for (int i = tabs.length - 1; i >= 0; --i) {
            removeTab(i);
        }
    }

    /**
     * Selects <code>tab</code>, which deselects the other selected tab of
     * its group.
     */
    public void selectTab(Tab tab)
    {
        if (tab.pane != this || tab.selected) {
            return;
        }

        Tab old = selectedTab(tab.atStart);
        if (old != null) {
            old.selected = false;
        }
        tab.selected = true;
        tabsChanged();

        if (old != null) {
            fireItemStateChanged(old, ItemEvent.DESELECTED);
        }
        fireItemStateChanged(tab, ItemEvent.SELECTED);
    }

    public void selectTab(int index)
    {
        selectTab(tabs[index]);
    }

    /**
     * Moves <code>tab</code> to the start or end group, where it becomes the
     * selected tab. Its index does not change.
     */
    public void moveTab(Tab tab, boolean atStart)
    {
        relocate(tab, indexOfTab(tab), atStart);
    }

    public void moveTab(int index, boolean atStart)
    {
        moveTab(tabs[index], atStart);
    }

    /**
     * Repaints the tabs, for example after their labels have changed.
     */
    public void repaintAllTabs()
    {
        for (Tab tab : tabs) {
            repaint(tab.x, tab.y, tab.width, tab.height);
        }
    }

    private void relocate(Tab tab, int newIndex, boolean atStart)
    {
        int oldIndex = indexOfTab(tab);
        boolean move = (tab.atStart != atStart);
        if (oldIndex < 0 || (!move && newIndex == oldIndex)) {
            return;
        }

        Tab[] list = new Tab[tabs.length - 1];
        System.arraycopy(tabs, 0, list, 0, oldIndex);
        System.arraycopy(tabs, oldIndex + 1, list, oldIndex, 
                         list.length - oldIndex);
        newIndex = Math.max(0, Math.min(newIndex, list.length));
        tabs = ArrayUtil.insert(list, newIndex, tab);

        boolean wasSelected = tab.selected;
        Tab old = null;
        Tab selected = null;
        if (move) {
            old = selectedTab(atStart);
            if (old != null) {
                old.selected = false;
            }
            tab.atStart = atStart;
            tab.selected = true;
            if (wasSelected) {
                selected = ensureSelection(!atStart, oldIndex);
            }
        }
        tabsChanged();

        fireTabsChanged(new TabsEvent(this, tab, oldIndex, tab, newIndex, 
                                      atStart, false));
        if (old != null) {
            fireItemStateChanged(old, ItemEvent.DESELECTED);
        }
        if (move && !wasSelected) {
            fireItemStateChanged(tab, ItemEvent.SELECTED);
        }
        if (selected != null) {
            fireItemStateChanged(selected, ItemEvent.SELECTED);
        }
    }

    private Tab selectedTab(boolean atStart)
    {
        for (Tab tab : tabs) {
            if (tab.atStart == atStart && tab.selected) {
                return tab;
            }
        }
        return null;
    }

    /**
     * If the group has no selected tab, selects its first tab at or after
     * <code>index</code>, else its last tab before, and returns it.
     */
    private Tab ensureSelection(boolean atStart, int index)
    {
        if (selectedTab(atStart) != null) {
            return null;
        }

        Tab found = null;
        for (int i = index; i < tabs.length && found == null; ++i) {
            if (tabs[i].atStart == atStart) {
                found = tabs[i];
            }
        }
        for (int i = Math.min(index, tabs.length) - 1; 
             i >= 0 && found == null; --i) {
            if (tabs[i].atStart == atStart) {
                found = tabs[i];
            }
        }

        if (found != null) {
            found.selected = true;
        }
        return found;
    }

    private void tabsChanged()
    {
        for (Tab tab : tabs) {
            tab.component.setVisible(tab.selected);
        }
        revalidate();
        repaint();
    }

    // -----------------------------------------------------------------------
    // Listeners
    // -----------------------------------------------------------------------

    public void addItemListener(ItemListener listener)
    {
        listenerList.add(ItemListener.class, listener);
    }

    public void removeItemListener(ItemListener listener)
    {
        listenerList.remove(ItemListener.class, listener);
    }

    public void addTabsListener(TabsListener listener)
    {
        listenerList.add(TabsListener.class, listener);
    }

    protected void fireItemStateChanged(Tab tab, int stateChange)
    {
        ItemEvent event = new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, 
                                        tab, stateChange);
        for (ItemListener l : listenerList.getListeners(ItemListener.class)) {
            l.itemStateChanged(event);
        }
    }

    protected void fireTabsChanged(TabsEvent event)
    {
        for (TabsListener l : listenerList.getListeners(TabsListener.class)) {
            l.tabsChanged(event);
        }
    }

    // -----------------------------------------------------------------------
    // Layout
    // -----------------------------------------------------------------------

    private boolean hasEndTabs()
    {
        for (Tab tab : tabs) {
            if (!tab.atStart) {
                return true;
            }
        }
        return false;
    }

    private boolean isHorizontalStrip()
    {
        return tabPlacement == Tab.Side.TOP || tabPlacement == Tab.Side.BOTTOM;
    }

    private int stripThickness()
    {
        int thickness = 0;
        for (Tab tab : tabs) {
            thickness = Math.max(thickness, tab.getThickness(
                                     getFontMetrics(tab.getLabelFont())));
        }
        return thickness;
    }

    private static Tab.Side opposite(Tab.Side side)
    {
        switch (side) {
        case TOP:
            return Tab.Side.BOTTOM;
        case BOTTOM:
            return Tab.Side.TOP;
        case LEFT:
            return Tab.Side.RIGHT;
        default:
            return Tab.Side.LEFT;
        }
    }

    /**
     * Cuts from <code>r</code> a strip <code>t</code> thick at
     * <code>side</code> and returns it.
     */
    private static Rectangle cut(Rectangle r, Tab.Side side, int t)
    {
        t = Math.min(t, (side == Tab.Side.TOP || side == Tab.Side.BOTTOM)? 
                     r.height : r.width);
        Rectangle strip;
        switch (side) {
        case TOP:
            strip = new Rectangle(r.x, r.y, r.width, t);
            r.y += t;
            r.height -= t;
            break;
        case BOTTOM:
            strip = new Rectangle(r.x, r.y + r.height - t, r.width, t);
            r.height -= t;
            break;
        case LEFT:
            strip = new Rectangle(r.x, r.y, t, r.height);
            r.x += t;
            r.width -= t;
            break;
        default:
            strip = new Rectangle(r.x + r.width - t, r.y, t, r.height);
            r.width -= t;
        }
        return strip;
    }

    @Override
    public void doLayout()
    {
        Insets insets = getInsets();
        Rectangle area = 
            new Rectangle(insets.left, insets.top,
                          getWidth() - insets.left - insets.right,
                          getHeight() - insets.top - insets.bottom);
        int thickness = stripThickness();
        boolean horizontalStrip = isHorizontalStrip();
        boolean opposite = endTabAtOppositeSide && hasEndTabs() &&
            (horizontalStrip? !verticalSplit : verticalSplit);
        Tab.Side endSide = opposite? opposite(tabPlacement) : tabPlacement;

        startStrip = cut(area, tabPlacement, thickness);
        endStrip = opposite? cut(area, endSide, thickness) : startStrip;
        content = area;

        // Start tabs from the start of their strip; end tabs at the end of
        // the strip, or from the start of the opposite strip.
        int pos = horizontalStrip? startStrip.x : startStrip.y;
        int endLength = 0;
        for (Tab tab : tabs) {
            int length = tab.getLength(getFontMetrics(tab.getLabelFont()));
            if (tab.atStart) {
                placeTab(tab, startStrip, tabPlacement, pos, length);
                pos += length;
            } else {
                endLength += length;
            }
        }
        if (opposite) {
            pos = horizontalStrip? endStrip.x : endStrip.y;
        } else {
            pos = horizontalStrip? (endStrip.x + endStrip.width - endLength) :
                (endStrip.y + endStrip.height - endLength);
        }
        for (Tab tab : tabs) {
            if (!tab.atStart) {
                int length = tab.getLength(getFontMetrics(tab.getLabelFont()));
                placeTab(tab, endStrip, endSide, pos, length);
                pos += length;
            }
        }

        Tab tab1 = selectedTab(true);
        Tab tab2 = selectedTab(false);
        separator = null;
        if (tab1 != null && tab2 != null) {
            Rectangle[] parts = split(content, verticalSplit,
                                      verticalSplit? verticalRatio : horizontalRatio,
                                      separatorSize);
            tab1.component.setBounds(parts[0]);
            separator = parts[1];
            tab2.component.setBounds(parts[2]);
        } else if (tab1 != null) {
            tab1.component.setBounds(content);
        } else if (tab2 != null) {
            tab2.component.setBounds(content);
        }
    }

    private static void placeTab(Tab tab, Rectangle strip, Tab.Side side,
                                 int pos, int length)
    {
        tab.side = side;
        if (side == Tab.Side.TOP || side == Tab.Side.BOTTOM) {
            tab.x = pos;
            tab.y = strip.y;
            tab.width = length;
            tab.height = strip.height;
        } else {
            tab.x = strip.x;
            tab.y = pos;
            tab.width = strip.width;
            tab.height = length;
        }
    }

    /**
     * Splits <code>area</code> in a first part, a separator
     * <code>sep</code> wide or high and a second part, the first part taking
     * <code>ratio</code> of the room left by the separator.
     */
    static Rectangle[] split(Rectangle area, boolean vertical, double ratio,
                             int sep)
    {
        int room = Math.max(0, (vertical? area.width : area.height) - sep);
        int first = (int) Math.round(ratio * room);
        first = Math.max(0, Math.min(first, room));
        int s = Math.min(sep, vertical? area.width : area.height);
        if (vertical) {
            return new Rectangle[] {
                new Rectangle(area.x, area.y, first, area.height),
                new Rectangle(area.x + first, area.y, s, area.height),
                new Rectangle(area.x + first + s, area.y, room - first, 
                              area.height)
            };
        } else {
            return new Rectangle[] {
                new Rectangle(area.x, area.y, area.width, first),
                new Rectangle(area.x, area.y + first, area.width, s),
                new Rectangle(area.x, area.y + first + s, area.width, 
                              room - first)
            };
        }
    }

    @Override
    public Dimension getPreferredSize()
    {
        if (isPreferredSizeSet()) {
            return super.getPreferredSize();
        }

        Dimension size = new Dimension(0, 0);
        for (Tab tab : tabs) {
            if (tab.selected) {
                Dimension d = tab.component.getPreferredSize();
                size.width = Math.max(size.width, d.width);
                size.height = Math.max(size.height, d.height);
            }
        }
        int thickness = stripThickness();
        if (isHorizontalStrip()) {
            size.height += thickness;
        } else {
            size.width += thickness;
        }

        Insets insets = getInsets();
        size.width += insets.left + insets.right;
        size.height += insets.top + insets.bottom;
        return size;
    }

    // -----------------------------------------------------------------------
    // Painting
    // -----------------------------------------------------------------------

    @Override
    protected void paintComponent(Graphics g)
    {
        doPaintComponent(g);
    }

    /**
     * Paints the background, the tabs and the separator.
     */
    protected void doPaintComponent(Graphics g)
    {
        Color background = getBackground();
        if (isOpaque()) {
            g.setColor(background);
            g.fillRect(0, 0, getWidth(), getHeight());
        }

        Color foreground = getForeground();
        Color highlight = AWTUtil.toHighlightColor(background);
        Color border = AWTUtil.toBorderColor(background);
        for (Tab tab : tabs) {
            tab.paint(g, foreground, highlight, border);
        }

        if (separator != null) {
            MultiSplitPane.paintSeparator(g, this, separator, verticalSplit, 
                                          separatorRelief, separatorHandle);
        }
    }

    @Override
    public String getToolTipText(MouseEvent event)
    {
        Tab tab = tabAt(event.getPoint());
        return (tab == null)? null : tab.getToolTip();
    }

    // -----------------------------------------------------------------------
    // Mouse
    // -----------------------------------------------------------------------

    private Tab tabAt(Point p)
    {
        for (Tab tab : tabs) {
            if (tab.contains(p)) {
                return tab;
            }
        }
        return null;
    }

    private void pressed(MouseEvent e)
    {
        Point p = e.getPoint();
        if (separator != null && separator.contains(p)) {
            draggingSeparator = true;
            return;
        }

        pressedTab = tabAt(p);
        pressPoint = p;
        dragging = false;
        if (pressedTab != null) {
            pressedTab.mousePressed(e, pressedTab.buttonAt(p));
        }
    }

    private void dragged(MouseEvent e)
    {
        Point p = e.getPoint();
        if (draggingSeparator) {
            if (verticalSplit) {
                setVerticalRatio((p.x - content.x - separatorSize / 2) / 
                                 (double) Math.max(1, content.width - separatorSize));
            } else {
                setHorizontalRatio((p.y - content.y - separatorSize / 2) / 
                                   (double) Math.max(1, content.height - separatorSize));
            }
            return;
        }

        if (pressedTab == null || pressedTab.pane != this || 
            dndAction == DnDAction.NONE) {
            return;
        }
        if (!dragging && p.distance(pressPoint) > AWTUtil.px(5)) {
            dragging = true;
            setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
            if (showTabFrame) {
                JLabel label = new JLabel(pressedTab.getLabel(), 
                                          pressedTab.getIcon(), JLabel.LEADING);
                label.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(
                        AWTUtil.toBorderColor(getBackground())),
                    BorderFactory.createEmptyBorder(2, 4, 2, 4)));
                tabFrame = new JWindow(SwingUtilities.getWindowAncestor(this));
                tabFrame.getContentPane().add(label);
                tabFrame.pack();
                tabFrame.setVisible(true);
            }
        }
        if (dragging && tabFrame != null) {
            Point s = e.getLocationOnScreen();
            tabFrame.setLocation(s.x + AWTUtil.px(8), s.y + AWTUtil.px(8));
        }
    }

    private void released(MouseEvent e)
    {
        if (draggingSeparator) {
            draggingSeparator = false;
            return;
        }

        Tab tab = pressedTab;
        pressedTab = null;
        if (dragging) {
            dragging = false;
            setCursor(null);
            if (tabFrame != null) {
                tabFrame.dispose();
                tabFrame = null;
            }
            drop(tab, e.getLocationOnScreen());
        } else if (tab != null && tab.pane == this && 
                   tab.contains(e.getPoint())) {
            tab.mouseReleased(e, tab.buttonAt(e.getPoint()));
        }
    }

    private boolean accepts(Tab tab, TabbedSplitPane source)
    {
        if (this == source) {
            return true;
        }
        if (source.dndAction != DnDAction.MOVE_TABS || 
            dndAction != DnDAction.MOVE_TABS) {
            return false;
        }
        if (allowedTabClasses == null) {
            return true;
        }
        for (Class<?> cls : allowedTabClasses) {
            if (cls.isInstance(tab)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if a tab dropped at <code>p</code> goes to the start
     * group.
     */
    private boolean isStartArea(Point p)
    {
        Tab tab = tabAt(p);
        if (tab != null) {
            return tab.atStart;
        }
        if (separator != null) {
            return verticalSplit? (p.x < separator.x) : (p.y < separator.y);
        }
        if (endStrip != startStrip) {
            if (endStrip.contains(p)) {
                return false;
            }
            if (startStrip.contains(p)) {
                return true;
            }
        }
        return verticalSplit? (p.x < getWidth() / 2) : (p.y < getHeight() / 2);
    }

    private void drop(Tab tab, Point screen)
    {
        boolean overWindow = false;
        TabbedSplitPane target = null;
        for (Window window : Window.getWindows()) {
            if (!window.isShowing()) {
                continue;
            }
            Point p = new Point(screen);
            SwingUtilities.convertPointFromScreen(p, window);
            if (!window.contains(p)) {
                continue;
            }
            overWindow = true;

            Component c = SwingUtilities.getDeepestComponentAt(window, p.x, p.y);
            for (; c != null; c = c.getParent()) {
                if (c instanceof TabbedSplitPane && 
                    ((TabbedSplitPane) c).accepts(tab, this)) {
                    target = (TabbedSplitPane) c;
                    break;
                }
            }
            if (target != null) {
                break;
            }
        }

        if (target != null) {
            Point p = new Point(screen);
            SwingUtilities.convertPointFromScreen(p, target);
            boolean atStart = target.isStartArea(p);
            Tab over = target.tabAt(p);

            if (target == this) {
                int index = (dndAction == DnDAction.REORDER_TABS && over != null)? 
                    indexOfTab(over) : indexOfTab(tab);
                relocate(tab, index, atStart);
            } else {
                int index = (over != null)? 
                    target.indexOfTab(over) : target.tabs.length;
                removeTab(tab);
                tab.atStart = atStart;
                target.addTab(tab, index);
                target.selectTab(tab);
            }
        } else if (!overWindow && tab instanceof TearOffTab &&
                   ((TearOffTab) tab).isTearOffEnabled()) {
            ((TearOffTab) tab).tornOff();
            fireTabsChanged(new TabsEvent(this, tab, indexOfTab(tab), null, -1, 
                                          false, true));
        }
    }
}
