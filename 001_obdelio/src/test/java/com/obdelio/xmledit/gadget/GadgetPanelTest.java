/*
 * Checks that a Swing component wrapped in a gadget becomes a child of the GadgetPanel when its
 * gadget tree is attached under the panel's root gadget, and loses its parent when that tree is
 * detached.
 */
package com.obdelio.xmledit.gadget;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.obdelio.xmledit.styledgadget.Division;

import java.awt.Color;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

class GadgetPanelTest
{
    @Test
    void wrappedComponentsFollowTheirGadgetsInAndOutOfThePanel()
    {
        GadgetPanel panel = new GadgetPanel(Color.white);
        panel.initialize();
        JLabel label = new JLabel("control");
        Division division = new Division();
        // The wrapper sits inside a Division rather than directly under the root, so attaching and
        // detaching must reach components nested below the added child.
        division.addChild(new ComponentWrapper(label));

        panel.getRootGadget().addChild(division);
        assertSame(panel, label.getParent());

        panel.getRootGadget().removeChild(division);
        assertNull(label.getParent());
    }
}
