/*
 * Document pane whose root gadget is a DnDDocumentView and which installs DnDSupport as its drop
 * handler and drag starter. Loading the class registers this package with StyledViewFactory. It
 * also implements Autoscroll, so a drag held near an edge of the visible area scrolls the
 * enclosing JScrollPane one unit per call.
 */
package com.obdelio.xmleditapp.dndview;

import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmledit.gadget.RootGadget;
import com.obdelio.xmledit.styledview.StyledDocumentPane;
import com.obdelio.xmledit.styledview.StyledViewFactory;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.Autoscroll;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class DnDDocumentPane extends StyledDocumentPane implements Autoscroll
{
    static
    {
        StyledViewFactory.addFactoryPackageName("com.obdelio.xmleditapp.dndview");
    }

    /**
     * Width in pixels of the band inside each visible edge that triggers autoscrolling.
     */
    private static final int AUTOSCROLL_MARGIN = 16;

    public DnDDocumentPane(CommandEnv env)
    {
        super(env);

        // B) Add DnD support.
        new DnDSupport(this);
    }

    // A) Create DnDDocumentView.
    protected RootGadget createRootGadget()
    {
        return new DnDDocumentView(this);
    }

///////////////////////////////////////////////////////////////////////////
// java.awt.dnd.Autoscroll 
///////////////////////////////////////////////////////////////////////////

    @Override
    public Insets getAutoscrollInsets()
    {
        // Insets run from the component bounds to the visible rectangle, plus the margin. With
        // height 1000 and visible y 200, height 300: top 216, bottom 1000-200-300+16 = 516.
        Rectangle root = getVisibleRect();
        Dimension size = getSize();
        
        return new Insets(
            root.y + AUTOSCROLL_MARGIN,
            root.x + AUTOSCROLL_MARGIN,
            size.height - root.y - root.height + AUTOSCROLL_MARGIN,
            size.width - root.x - root.width + AUTOSCROLL_MARGIN);
    }

    @Override
    public void autoscroll(Point cursorLocn)
    {
        Container container = SwingUtilities.getAncestorOfClass(
            JScrollPane.class, this);
        // Without an enclosing JScrollPane there is nothing to scroll.
        if (container == null)
            return;

        JScrollBar horizontal = 
            ((JScrollPane) container).getHorizontalScrollBar();
        JScrollBar vertical = 
            ((JScrollPane) container).getVerticalScrollBar();
        Rectangle root = getVisibleRect();

        // Each edge is checked on its own, so a cursor in a corner scrolls both ways; with root.x
        // 100, x up to 116 scrolls left.
        if (cursorLocn.x <= root.x+AUTOSCROLL_MARGIN)
        {
            // scroll left:
            horizontal.setValue(horizontal.getValue() -
                horizontal.getUnitIncrement(-1));
        }
        
        if (cursorLocn.y <= root.y+AUTOSCROLL_MARGIN)
        {
            // scroll up:
            vertical.setValue(vertical.getValue() -
                vertical.getUnitIncrement(-1));
        }
        
        if (cursorLocn.x >= root.x+root.width-AUTOSCROLL_MARGIN)
        {
            // scroll right:
            horizontal.setValue(horizontal.getValue() +
                horizontal.getUnitIncrement(+1));
        }
        
        if (cursorLocn.y >= root.y+root.height-AUTOSCROLL_MARGIN)
        {
            // scroll down:
            vertical.setValue(vertical.getValue() +
                vertical.getUnitIncrement(+1));
        }
    }
}
