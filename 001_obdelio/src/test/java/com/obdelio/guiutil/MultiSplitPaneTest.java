/*
 * Tests the layout of MultiSplitPane: each side takes a fraction of the whole pane's width, and a
 * divider of width s lies between each side and the center.
 */
package com.obdelio.guiutil;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Rectangle;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

class MultiSplitPaneTest {
    @Test
    void sidesTakeRatiosOfWholePaneClampedToRoomLeft() {
        // s is the expected divider width, as given by AWTUtil.px(6).
        int s = AWTUtil.px(6);
        MultiSplitPane pane = new MultiSplitPane();
        JPanel center = new JPanel();
        JPanel left = new JPanel();
        JPanel right = new JPanel();
        pane.add(center, new MultiSplitPane.Constraints(MultiSplitPane.Position.CENTER));
        pane.add(left, new MultiSplitPane.Constraints(MultiSplitPane.Position.LEFT, 0.25));
        pane.add(right, new MultiSplitPane.Constraints(MultiSplitPane.Position.RIGHT, 0.25));
        pane.setSize(1000, 400);
        pane.doLayout();

        // Each side gets 0.25 of 1000, that is 250; the center gets the 500 left, less one divider
        // on each side.
        assertEquals(new Rectangle(0, 0, 250, 400), left.getBounds());
        assertEquals(new Rectangle(750, 0, 250, 400), right.getBounds());
        assertEquals(new Rectangle(250 + s, 0, 500 - 2 * s, 400), center.getBounds());

        // Too large: the second side gets only the room left.
        pane.getConstraints(left).size = 0.8;
        // 0.8 of 1000 is 800 for each side: the left keeps 800, the right gets 1000 - 800 - 2s and
        // the center nothing.
        pane.getConstraints(right).size = 0.8;
        pane.doLayout();
        assertEquals(800, left.getWidth());
        assertEquals(1000 - 800 - 2 * s, right.getWidth());
        assertEquals(0, center.getWidth());

        // Collapsed: 0 wide, its room goes to the center.
        pane.setCollapsed(right, true);
        pane.doLayout();
        assertEquals(0, right.getWidth());
        // The center takes the room the right side held, 1000 - 800 - 2s, since both dividers are
        // still subtracted.
        assertEquals(1000 - 800 - 2 * s, center.getWidth());
    }
}
