package com.obdelio.guiutil;

import java.awt.Component;

import javax.swing.Icon;

/**
 * A tab which the user may tear off its pane: when the pane supports
 * drag and drop, dragging such a tab out of all windows makes the pane send
 * a {@link TabsEvent} for which {@link TabsEvent#isDetachTabEvent} is true.
 */
public abstract class TearOffTab extends Tab
{
    protected boolean tearOffEnabled;
    protected boolean replaceTearOffEnabled;
    protected boolean pinnable;

    /**
     * @param tearOffEnabled whether this tab may be torn off
     * @param replaceTearOffEnabled whether this tab may be torn off again
     * after it has been put back in a pane
     * @param pinnable whether this tab may be pinned; kept for subclasses,
     * this class does not use it
     * @param buttonCount see {@link Tab#Tab}
     */
    protected TearOffTab(String label, Icon icon, Component content,
                         boolean tearOffEnabled, boolean replaceTearOffEnabled,
                         boolean pinnable, int buttonCount)
    {
        super(label, icon, content, buttonCount);
        this.tearOffEnabled = tearOffEnabled;
        this.replaceTearOffEnabled = replaceTearOffEnabled;
        this.pinnable = pinnable;
    }

    public boolean isTearOffEnabled()
    {
        return tearOffEnabled;
    }

    /**
     * Invoked by the pane when this tab is torn off. Unless
     * replaceTearOffEnabled, this tab may not be torn off again.
     */
    protected void tornOff()
    {
        if (!replaceTearOffEnabled) {
            tearOffEnabled = false;
        }
    }
}
