package com.obdelio.guiutil;

import java.awt.Component;
import java.util.EventObject;

/**
 * Sent by a {@link MultiSplitPane} after the user has dragged the separator
 * of one of its panes or collapsed or expanded this pane.
 */
public class PaneResizedEvent extends EventObject
{
    public final Component resizedComponent;
    public final MultiSplitPane.Constraints resizedConstraints;

    public PaneResizedEvent(MultiSplitPane source, Component resizedComponent,
                            MultiSplitPane.Constraints resizedConstraints)
    {
        super(source);
        this.resizedComponent = resizedComponent;
        this.resizedConstraints = resizedConstraints;
    }
}
