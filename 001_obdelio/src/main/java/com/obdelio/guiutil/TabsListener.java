package com.obdelio.guiutil;

import java.util.EventListener;

/**
 * Notified when tabs are added to, removed from or moved inside a
 * {@link TabbedSplitPane}.
 */
public interface TabsListener extends EventListener
{
    void tabsChanged(TabsEvent event);
}
