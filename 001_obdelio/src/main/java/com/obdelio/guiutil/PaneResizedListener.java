package com.obdelio.guiutil;

import java.util.EventListener;

/**
 * Notified when the user has resized a pane of a {@link MultiSplitPane}.
 */
public interface PaneResizedListener extends EventListener
{
    void paneResized(PaneResizedEvent event);
}
