package com.obdelio.guiutil;

import java.util.EventObject;

/**
 * Describes a change of the tabs of a {@link TabbedSplitPane}.
 * <ul>
 * <li>Tab added: <code>oldTab</code> is null.
 * <li>Tab removed: <code>newTab</code> is null.
 * <li>Tab moved inside the pane: <code>oldTab == newTab</code>.
 * <li>Tab dragged out of all windows ({@link #isDetachTabEvent}):
 * <code>oldTab</code> is the tab, which is still in the pane.
 * </ul>
 */
public class TabsEvent extends EventObject
{
    public final Tab oldTab;
    public final int oldTabIndex;
    public final Tab newTab;
    public final int newTabIndex;
    public final boolean newTabAtStart;
    private final boolean detach;

    public TabsEvent(TabbedSplitPane source, Tab oldTab, int oldTabIndex,
                     Tab newTab, int newTabIndex, boolean newTabAtStart,
                     boolean detach)
    {
        super(source);
        this.oldTab = oldTab;
        this.oldTabIndex = oldTabIndex;
        this.newTab = newTab;
        this.newTabIndex = newTabIndex;
        this.newTabAtStart = newTabAtStart;
        this.detach = detach;
    }

    /**
     * Returns true when the user has dragged <code>oldTab</code> out of all
     * windows, asking for it to be detached from its pane.
     */
    public boolean isDetachTabEvent()
    {
        return detach;
    }
}
