/*
 * Keeps the layout of a main window and manages up to two side containers in a MultiSplitPane work
 * area, one at the left and one at the right, each a TabbedSplitPane. A container is created when
 * the first tab goes to its side and removed when its last tab leaves. Its width and top ratio are
 * kept in the fields so that it reappears with the same geometry. addTab and removeTab change the
 * panes. applyLayoutPreferences and saveLayoutPreferences read and write matching keys built from
 * "leftPanes"/"rightPanes", "leftTab"/"rightTab" and each tab component's name. workArea must be
 * set before any pane is created, removed or restyled.
 */
package com.obdelio.xmleditapp.desktop;

import com.obdelio.guiutil.MultiSplitPane;
import com.obdelio.guiutil.Tab;
import com.obdelio.guiutil.TabbedSplitPane;
import com.obdelio.util.Preferences;

import java.awt.Component;
import java.awt.Image;
import java.util.Arrays;
import java.util.Comparator;

public final class GUILayout
{
    public String label;
    public Image icon;
    public int width;
    public int height;

    /**
     * Container of both side panes; asserted non-null wherever a pane is added, removed or has its
     * constraints read.
     */
    public MultiSplitPane workArea;

    /**
     * Null while the left side has no pane; addTab casts it to TabbedSplitPane once it has decided
     * to use the left side.
     */
    public Component leftPanes;
    public double leftPanesWidth; // of workArea, as a ratio
    public double leftPanesTopHeight; // of leftPanes, as a ratio

    public Component rightPanes;
    public double rightPanesWidth; // of workArea, as a ratio
    public double rightPanesTopHeight; // of rightPanes, as a ratio

    /**
     * Fallback width ratio, used when a side's stored width is zero or negative, e.g. before a
     * pane was ever created on that side.
     */
    public static final double PANES_DEFAULT_WIDTH = 0.25;
    public static final double PANES_DEFAULT_TOP_HEIGHT = 0.5;

    public GUILayout()
    {
    }

    /**
     * Adds tab to one side and selects it, returning false only when no side can take it. With
     * refTab, the tab joins refTab's pane at the same end, or at the other end if opposite is
     * true.
     */
    public boolean addTab(Tab tab, Tab refTab, boolean opposite)
    {
        Boolean leftTabbedPane = null;
        Boolean atStart = null;

        // Left comes first, so wherever both sides qualify equally, the left one wins.
        Component[] all = new Component[] {leftPanes, rightPanes};
        if( refTab != null ) {
            for(Component c : all) {
                if( c != null && c instanceof TabbedSplitPane ) {
                    TabbedSplitPane p = (TabbedSplitPane) c;

                    if( p.indexOfTab(refTab) >= 0 ) {
                        leftTabbedPane = (c == leftPanes);

                        if( refTab.isAtStart() ) {
                            // atStart is refTab's end flipped when opposite is set: refTab at
                            // start with opposite true gives false.
                            atStart = opposite ? Boolean.FALSE : Boolean.TRUE;
                        } else {
                            atStart = opposite ? Boolean.TRUE : Boolean.FALSE;
                        }

                        break;
                    }
                }
            }
        }

        // Without a usable reference, an absent side is chosen first (left before right), and that
        // pane is created below.
        if( leftTabbedPane == null ) {
            if( this.leftPanes == null ) {
                leftTabbedPane = Boolean.TRUE;
            } else if( rightPanes == null ) {
                leftTabbedPane = Boolean.FALSE;
            } else {
                // Both sides exist. A side holding a tab whose component has no name is chosen
                // outright. Otherwise hint picks the side with fewer tabs, ties going left because
                // the test is strictly less. Example: left with 3 named tabs and right with 1
                // gives right.
                Boolean hint = null;
                int min = Integer.MAX_VALUE;

                for(Component c : all) {
                    // The leftTabbedPane test stops the scan once a side has been chosen by an
                    // unnamed component.
                    if( c != null && c instanceof TabbedSplitPane &&
                        leftTabbedPane == null ) {

                        TabbedSplitPane p = (TabbedSplitPane) c;
                        Tab[] tabs = p.getAllTabs();
                        int n = tabs.length;

                        if( n < min ) {
                            hint = (c == leftPanes);
                            min = n;
                        }

                        for(int i = 0; i < n; i++) {
                            Component tc = tabs[i].getComponent();

                            if( tc.getName() == null ) {
                                leftTabbedPane = (c == leftPanes);
                                break;
                            }
                        }
                    }
                }

                if( leftTabbedPane == null ) {
                    leftTabbedPane = hint;
                }
            }
        }

        // Reached only when both sides exist and neither is a TabbedSplitPane.
        if( leftTabbedPane == null ) {
            return false;
        }

        boolean validate = false;
        TabbedSplitPane tabbedPane;

        if( leftTabbedPane == Boolean.TRUE ) {
            if( this.leftPanes == null ) {
                // Zero or negative means no stored geometry; otherwise the values saved by
                // removeTab are reused.
                if( leftPanesWidth <= 0 ) {
                    leftPanesWidth = PANES_DEFAULT_WIDTH;
                }

                if( leftPanesTopHeight <= 0 ) {
                    leftPanesTopHeight = PANES_DEFAULT_TOP_HEIGHT;
                }

                this.leftPanes = createTabbedSplitPane(true, leftPanesTopHeight);
                validate = true;

                assert workArea != null;

                MultiSplitPane.Constraints cons = new MultiSplitPane.Constraints(
                    MultiSplitPane.Position.LEFT, leftPanesWidth);

                workArea.add(this.leftPanes, cons);
            }

            tabbedPane = (TabbedSplitPane) this.leftPanes;
        } else {
            if( rightPanes == null ) {
                if( rightPanesWidth <= 0 ) {
                    rightPanesWidth = PANES_DEFAULT_WIDTH;
                }

                if( rightPanesTopHeight <= 0 ) {
                    rightPanesTopHeight = PANES_DEFAULT_TOP_HEIGHT;
                }

                this.rightPanes = createTabbedSplitPane(false, rightPanesTopHeight);
                validate = true;

                assert workArea != null;

                MultiSplitPane.Constraints cons = new MultiSplitPane.Constraints(
                    MultiSplitPane.Position.RIGHT, rightPanesWidth);

                workArea.add(this.rightPanes, cons);
            }

            tabbedPane = (TabbedSplitPane) this.rightPanes;
        }

        // With no reference tab, atStart defaults to true, so a new tab goes to the start end.
        // moveTab is called only when the tab's current end differs.
        tabbedPane.addTab(tab);

        if( atStart == null ) {
            atStart = Boolean.TRUE;
        }

        if( tab.isAtStart() != atStart.booleanValue() ) {
            tabbedPane.moveTab(tab, atStart.booleanValue());
        }

        tabbedPane.selectTab(tab);

        // Validation is needed only when a new pane was added to workArea.
        if( validate ) {
            workArea.validate();
        }

        return true;
    }

    /**
     * Removes tab from whichever side holds it and returns whether it was found.
     */
    public boolean removeTab(Tab tab)
    {
        boolean removed = false;
        boolean validate = false;
        Component[] all = new Component[] {leftPanes, rightPanes};

        for(Component c : all) {
            if( c != null && c instanceof TabbedSplitPane ) {
                TabbedSplitPane p = (TabbedSplitPane) c;

                if( p.indexOfTab(tab) >= 0 ) {
                    assert workArea != null;

                    // Width and top ratio are read before the pane is removed from workArea, while
                    // its constraints can still be looked up.
                    MultiSplitPane.Constraints cons = workArea.getConstraints(p);
                    double width = cons.size;
                    double topHeight = p.getHorizontalRatio();

                    p.removeTab(tab);
                    removed = true;

                    // Emptying a pane removes it and stores its geometry in the side's fields, so
                    // a later addTab recreates it at the same width and split.
                    if( p.getTabCount() == 0 ) {
                        workArea.remove(p);
                        validate = true;

                        if( p == leftPanes ) {
                            leftPanes = null;
                            leftPanesWidth = width;
                            leftPanesTopHeight = topHeight;
                        } else {
                            rightPanes = null;
                            rightPanesWidth = width;
                            rightPanesTopHeight = topHeight;
                        }
                    }

                    break;
                }
            }
        }

        if( validate ) {
            workArea.validate();
        }

        return removed;
    }

    /**
     * Builds a side pane whose tabs sit on the outer edge (left or right), split into top and
     * bottom at horizontalRatio, with drag-and-drop that reorders tabs.
     */
    public static TabbedSplitPane createTabbedSplitPane(boolean left,
        double horizontalRatio)
    {
        TabbedSplitPane p = new TabbedSplitPane();
        p.setTabPlacement(left ? Tab.Side.LEFT : Tab.Side.RIGHT);
        p.setVerticalSplit(false);
        p.setEndTabAtOppositeSide(false);
        p.setHorizontalRatio(horizontalRatio);
        p.setSeparatorRelief(false);
        p.setSeparatorHandle(true);
        p.setDnDAction(TabbedSplitPane.DnDAction.REORDER_TABS);

        return p;
    }

    /**
     * Restores geometry, tab order, tab ends and selection for each existing side pane from prefs,
     * using the keys written by saveLayoutPreferences.
     */
    public void applyLayoutPreferences(Preferences prefs)
    {
        boolean validate = false;

        // Triples of pane, pane key prefix and tab key prefix; the loop below steps by 3.
        Object[] panes = new Object[] {
            leftPanes, "leftPanes", "leftTab",
            rightPanes, "rightPanes", "rightTab",
        };

        for(int i = 0, n = panes.length; i < n; i += 3) {
            Component c = (Component) panes[i];
            String prefix = (String) panes[i + 1];
            String tabPrefix = (String) panes[i + 2];

            if( c != null ) {
                assert workArea != null;

                MultiSplitPane.Constraints cons = workArea.getConstraints(c);

                // Note: getDouble() also checks pref value is in range [0 .. 1].
                cons.size = prefs.getDouble(prefix  + ".width", 0, 1, cons.size);
                cons.collapsed = prefs.getBoolean(prefix  + ".collapsed", cons.collapsed);
                validate = true;

                if( c instanceof TabbedSplitPane ) {
                    TabbedSplitPane p = (TabbedSplitPane) c;
                    // The key appends "s", e.g. "leftTabs.horizontalRatio", the same key that
                    // saveLayoutPreferences writes.
                    p.setHorizontalRatio(
                        prefs.getDouble(tabPrefix + "s.horizontalRatio",
                            p.getHorizontalRatio()));

                    // Reordering comes first, so the moves and selections below apply to the
                    // restored order.
                    reorderTabs(p, prefs, tabPrefix);

                    Tab sel1 = null;
                    Tab sel2 = null;

                    Tab[] tabs = p.getAllTabs();
                    for(Tab tab : tabs) {
                        String key = tab.getComponent().getName();
                        // Tabs whose component has no name have no key and keep their current
                        // state.
                        if( key == null ) {
                            continue;
                        }

                        key = tabPrefix + "." + key;

                        boolean atStart = prefs.getBoolean(key + ".atStart",
                            tab.isAtStart());
                        boolean selected = prefs.getBoolean(key + ".selected",
                            tab.isSelected());

                        // Only the first selected tab at each end is kept: sel1 for the start end,
                        // sel2 for the other. Later selected tabs at an end already filled are
                        // ignored.
                        if( selected ) {
                            if( sel1 == null && atStart ) {
                                sel1 = tab;
                            } else
                            if( sel2 == null && !atStart ) {
                                sel2 = tab;
                            }
                        }

                        p.moveTab(tab, atStart);
                    }

                    // Selection is done after all moves, so moving a tab cannot disturb it.
                    if( sel1 != null ) {
                        p.selectTab(sel1);
                    }

                    if( sel2 != null ) {
                        p.selectTab(sel2);
                    }
                }
            }
        }

        if( validate ) {
            workArea.validate();
        }
    }

    /**
     * Orders tabs by the Integer in their user data, with null counting as -1. The values are
     * indices from 0 to n-1, so the subtraction cannot overflow.
     */
    private static final class CompareTabByIndex implements Comparator<Tab>
    {
        @Override
        public int compare(Tab o1, Tab o2)
        {
            Integer i1 = (Integer) o1.getUserData();
            Integer i2 = (Integer) o2.getUserData();
            return (i1 == null ? -1 : i1.intValue())-
                (i2 == null ? -1 : i2.intValue());
        }
    }

    private static final CompareTabByIndex compareTabByIndex =
        new CompareTabByIndex();

    /**
     * Puts the tabs of p in the order stored under tabPrefix.<name>.index. Each tab's target index
     * is kept temporarily in its user data. getInt bounds the index to 0..n-1, with the tab's
     * current position as the default. Unnamed tabs keep their position.
     */
    private static void reorderTabs(TabbedSplitPane p, Preferences prefs,
        String tabPrefix)
    {
        Tab[] tabs = p.getAllTabs();
        int n = tabs.length;
        boolean sort = false;

        for(int i = 0; i < n; i++) {
            Tab tab = tabs[i];
            String key = tab.getComponent().getName();
            if( key == null ) {
                tab.setUserData(i); // !null
                continue;
            }

            key = tabPrefix + "." + key;
            int index = prefs.getInt(key + ".index", 0, n - 1, i);
            tab.setUserData(index); // !null
            if( index != i ) {
                sort = true;
            }
        }

        // Arrays.sort on objects is stable, so tabs with equal indices keep their current order.
        // Example: A, B, C with C stored at 0 gives keys 0, 1, 0 and the order A, C, B.
        if( sort ) {
            tabs = tabs.clone();
            Arrays.sort(tabs, compareTabByIndex);

            // The pane is rebuilt by removing every tab and re-adding them in sorted order.
            p.removeAllTabs();

            for(Tab tab : tabs) {
                // User data is cleared on both paths, so the temporary index does not stay on the
                // tabs.
                tab.setUserData(null);
                p.addTab(tab);
            }
        } else {
            for(Tab tab : tabs) {
                tab.setUserData(null);
            }
        }
    }

    /**
     * Writes each existing pane's width, collapsed state and top ratio, and for each tab with a
     * named component its position, end and selection. These are the keys that
     * applyLayoutPreferences and reorderTabs read back.
     */
    public void saveLayoutPreferences(Preferences prefs)
    {
        Object[] panes = new Object[] {
            leftPanes, "leftPanes", "leftTab",
            rightPanes, "rightPanes", "rightTab",
        };

        for(int i = 0, n = panes.length; i < n; i += 3) {
            Component c = (Component) panes[i];
            String prefix = (String) panes[i + 1];
            String tabPrefix = (String) panes[i + 2];

            if( c != null ) {
                assert workArea != null;

                MultiSplitPane.Constraints cons = workArea.getConstraints(c);
                prefs.putDouble(prefix  + ".width", cons.size);
                prefs.putBoolean(prefix  + ".collapsed", cons.collapsed);

                if( c instanceof TabbedSplitPane ) {
                    TabbedSplitPane p = (TabbedSplitPane) c;
                    prefs.putDouble(tabPrefix + "s.horizontalRatio",
                        p.getHorizontalRatio());

                    Tab[] tabs = p.getAllTabs();
                    for(int j = 0, tn = tabs.length; j < tn; j++) {
                        Tab tab = tabs[j];
                        String key = tab.getComponent().getName();
                        if( key == null ) {
                            continue;
                        }

                        key = tabPrefix + "." + key;

                        // j is the position within getAllTabs, the same indexing that reorderTabs
                        // uses when restoring.
                        prefs.putInt(key + ".index", j);
                        prefs.putBoolean(key + ".atStart", tab.isAtStart());
                        prefs.putBoolean(key + ".selected", tab.isSelected());
                    }
                }
            }
        }
    }
}
