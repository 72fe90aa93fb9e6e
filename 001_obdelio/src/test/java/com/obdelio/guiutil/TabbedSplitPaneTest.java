/*
 * Tests TabbedSplitPane: tabs split into two groups that each keep one selected tab, and the order
 * of the tab and item events when a tab is removed.
 */
package com.obdelio.guiutil;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

class TabbedSplitPaneTest {
    @Test
    void eachGroupKeepsOneSelectedTabAndTabsEventsComeFirst() {
        TabbedSplitPane pane = new TabbedSplitPane();
        Tab a = new Tab("a", null, new JPanel(), 0);
        Tab b = new Tab("b", null, new JPanel(), 0);
        Tab c = new Tab("c", null, new JPanel(), 0);
        pane.addTab(a);
        pane.addTab(b);
        pane.addTab(c);
        // Of the three tabs added, only the first is selected.
        assertArrayEquals(new Tab[] { a }, pane.getSelectedTabs());

        // Moving tab 2 with false splits the pane; c becomes the selected tab of the new group and
        // keeps index 2.
        pane.moveTab(2, false);
        assertTrue(pane.isSplit());
        assertArrayEquals(new Tab[] { a, c }, pane.getSelectedTabs());
        assertEquals(2, pane.indexOfTab(c));

        List<String> events = new ArrayList<String>();
        // The listeners record each event as a string, so the order of the events can be checked.
        pane.addTabsListener(e -> events.add("removed " + e.oldTab.getLabel() + " " + e.oldTabIndex));
        pane.addItemListener(e -> events.add(
            (e.getStateChange() == ItemEvent.SELECTED ? "selected " : "deselected ") +
            ((Tab) e.getItem()).getLabel()));

        // The selected tab removed: the nearest tab of its group is selected.
        pane.removeTab(a);
        assertEquals(List.of("removed a 0", "deselected a", "selected b"), events);
        assertArrayEquals(new Tab[] { b, c }, pane.getSelectedTabs());

        // Removing c empties the second group, which ends the split; the tab left at index 0 is
        // selected.
        pane.removeTab(c);
        assertFalse(pane.isSplit());
        assertTrue(pane.getTab(0).isSelected());
    }
}
