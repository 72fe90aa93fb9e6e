package com.obdelio.guiutil;

import java.awt.Component;
import java.awt.GraphicsConfiguration;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;

/**
 * A non-modal dialog box (a tool window) opened at a position relative to
 * its anchor component. Subclasses implement {@link #createForm} and call
 * {@link #initialize(Component, int)}.
 */
public abstract class Tool extends DialogBase implements ToolPosition {
    public Tool(Component dialogParent, String title) {
        super(dialogParent, title, false);
    }

    /**
     * Displays this tool at the specified position (see
     * {@link ToolPosition}) relative to its anchor.
     */
    public void open(int position) {
        pack();
        setRelativeLocation(this, dialogAnchor, position);
        setVisible(true);
        onOpen();
    }

    /**
     * Invoked each time this tool is opened. Does nothing by default.
     */
    protected void onOpen() {}

    /**
     * Moves a window to the specified position relative to an anchor
     * component (or to the screen if the anchor is not displayed).
     *
     * @param position a combination of the {@link ToolPosition} flags
     */
    public static void setRelativeLocation(Window window, Component anchor,
                                           int position) {
        GraphicsConfiguration gc = window.getGraphicsConfiguration();
        Rectangle screen = (gc != null)? gc.getBounds() :
            new Rectangle(window.getToolkit().getScreenSize());

        Rectangle area;
        if (anchor != null && anchor.isShowing()) {
            Point p = anchor.getLocationOnScreen();
            area = new Rectangle(p.x, p.y, anchor.getWidth(),
                                 anchor.getHeight());
        } else {
            area = screen;
        }

        int margin = AWTUtil.px(10);
        int w = window.getWidth();
        int h = window.getHeight();

        int x = area.x + (area.width - w) / 2;
        if ((position & LEFT) != 0) {
            x = area.x + margin;
        } else if ((position & RIGHT) != 0) {
            x = area.x + area.width - w - margin;
        }

        int y = area.y + (area.height - h) / 2;
        if ((position & TOP) != 0) {
            y = area.y + margin;
        } else if ((position & BOTTOM) != 0) {
            y = area.y + area.height - h - margin;
        }

        // Keep the window on the screen.
        x = Math.max(screen.x, Math.min(x, screen.x + screen.width - w));
        y = Math.max(screen.y, Math.min(y, screen.y + screen.height - h));

        window.setLocation(x, y);
    }
}
