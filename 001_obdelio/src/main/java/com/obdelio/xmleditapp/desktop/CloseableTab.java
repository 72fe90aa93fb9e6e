/*
 * Tear-off tab that, when selected, draws a small X close button next to its label. Label
 * measurement reserves room for the button. paintLabel draws the text and the button and records
 * the button's position in closeButtonX/closeButtonY. getButtons turns that position into the
 * rectangle at index 1, swapping the axes for LEFT and RIGHT tabs. A mouse release on that slot
 * calls closeAction, and a popup trigger opens a menu with "move" and "close" items. The button
 * metrics are static and are set by the first tab constructed.
 */
package com.obdelio.xmleditapp.desktop;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Tab;
import com.obdelio.guiutil.TearOffTab;
import com.obdelio.guiutil.TextIcon;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public abstract class CloseableTab extends TearOffTab
{
    protected CloseableTab(String label, Icon icon, Component content,
        boolean tearOffEnabled, boolean replaceTearOffEnabled,
	boolean pinnable)
    {
	super(label, icon, content, tearOffEnabled, 
	    replaceTearOffEnabled, pinnable, 2);

	// -1 means no close button has been painted yet; closeButtonY starts at -1 in its field
	// declaration.
	this.closeButtonX = -1;

	// The shared metrics are set once by the first constructor; a positive CLOSE_BUTTON_SIZE marks
	// them as done.
	if (CLOSE_BUTTON_SIZE <= 0)
	{
	    CLOSE_BUTTON_SIZE = AWTUtil.px(8);
	    CLOSE_BUTTON_PAD = Tab.LABEL_MARGIN_WIDTH;
	    CLOSE_BUTTON_COLOR = TextIcon.STOCK_BLUE_FOREGROUND;
	    CLOSE_BUTTON_STROKE = 
		new BasicStroke(AWTUtil.px(2), BasicStroke.CAP_ROUND, 
		    BasicStroke.JOIN_ROUND);
	}
    }

    /////////////////////////////////////////////////////////////////////////

    public void setBackground(Color background)
    {
	this.background = background;
    }

    public Color getBackground()
    {
	return this.background;
    }

    /////////////////////////////////////////////////////////////////////////

    protected int getLabelWidth(FontMetrics fm)
    {
	int w = fm.stringWidth(getLabel());

	// Only a selected tab reserves room: a label 50 px wide with SIZE 8 and PAD 4 gives 50 + 8 +
	// 12 = 70, which matches the three pads used when painting.
	if (selected)
	    w += (CLOSE_BUTTON_SIZE + (3 * CLOSE_BUTTON_PAD));
	return w;
    }

    protected int getLabelHeight(FontMetrics fm)
    {
	int h = fm.getAscent() + fm.getDescent();
	// The tab is at least as tall as the close button.
	h = Math.max(h, CLOSE_BUTTON_SIZE);
	return h;
    }

    protected void paintLabel(Graphics g, int x, int y, int h,
	Font font, FontMetrics fm, Color foreground, 
	Color reliefHighlight)
    {
	String label = getLabel();

	g.setColor(foreground);
	g.setFont(font);

	// On LEFT tabs the button is drawn before the text; on all other sides it is drawn after it.
	switch (side)
	{
	case LEFT:
	    {
		if (selected)
		{
		    x += CLOSE_BUTTON_PAD;

		    closeButtonX = x;
		    // Centers the button vertically in the height h.
		    closeButtonY = y + ((h - CLOSE_BUTTON_SIZE) / 2);
		    drawCloseButton(g, closeButtonX, closeButtonY);
 
		    // Skips the button and two pads, so together with the first pad the text starts three
		    // pads plus the button size further on.
		    x += (CLOSE_BUTTON_SIZE + (2 * CLOSE_BUTTON_PAD));
		}
		else
		{
		    closeButtonY = -1;
		    closeButtonX = -1;
		}

	 	// Baseline centering: with h=20, ascent 12 and descent 4, the baseline is y + 10 + 4.
	 	y += (h / 2) + (fm.getAscent() - fm.getDescent()) / 2;
		drawLabel(g, label, x, y, foreground, 
		    reliefHighlight, true);
	    }
	    break;

	default:
	    {
	 	int baseline = y + (h / 2) + (fm.getAscent() - fm.getDescent()) / 2;
		// The relief offset goes to the left only on RIGHT tabs.
		drawLabel(g, label, x, baseline, foreground, 
		    reliefHighlight, (side == Tab.Side.RIGHT));

		if (selected)
		{
		    // The button starts two pads after the end of the text, leaving one pad of the
		    // reserved width after it.
		    closeButtonX = 
			x + fm.stringWidth(label) + 2*CLOSE_BUTTON_PAD;
		    closeButtonY = y + ((h - CLOSE_BUTTON_SIZE) / 2);

		    drawCloseButton(g, closeButtonX, closeButtonY);
		}
		else
		{
		    // Unselected tabs mark the button as absent with -1.
		    closeButtonY = -1;
		    closeButtonX = -1;
		}
	    }
	    break;
	}
    }

    protected boolean hasReliefLabel()
    {
	return false;
    }

    private void drawLabel(Graphics g, String label, int x, int y, 
	Color foreground, Color reliefHighlight, boolean toLeft)
    {
	// Relief: the label is first drawn in a gray highlight offset by one scaled pixel down and
	// sideways, and the real label is drawn over it.
	if (hasReliefLabel())
	{
	    Color highlight = AWTUtil.convertToGray(reliefHighlight, 1.0f, true);
	    g.setColor(highlight);

	    int d = AWTUtil.px(1);
	    g.drawString(label, toLeft ? (x-d) : (x+d), y+d);

	    g.setColor(foreground);
	}

	g.drawString(label, x, y);
    }

    private void drawCloseButton(Graphics g, int x, int y)
    {
	// Works on a copy, so the stroke and antialiasing changes do not leak to the caller's
	// Graphics; the copy is disposed at the end.
	Graphics2D g2 = (Graphics2D) g.create();
	AWTUtil.setLineAntialiasing(g2, true);

	int x1 = x;
	int y1 = y;
	// The -1 keeps the X inside a SIZE by SIZE square.
	int x2 = x + CLOSE_BUTTON_SIZE - 1;
	int y2 = y + CLOSE_BUTTON_SIZE - 1;		

	g2.setColor(CLOSE_BUTTON_COLOR);
	g2.setStroke(CLOSE_BUTTON_STROKE);

	g2.drawLine(x1, y1, x2, y2);
	g2.drawLine(x2, y1, x1, y2);

	g2.dispose();
    }

    /////////////////////////////////////////////////////////////////////////

    protected void getButtons(Rectangle[] buttons)
    {
	// Slot 1 holds the close button; the array is then passed on to super.getButtons.
	Rectangle closeButton = buttons[1];

	switch (side)
	{
	// Swaps the painted coordinates: closeButtonY becomes the horizontal offset, and closeButtonX
	// is measured up from the bottom, e.g. y=100, height=80, closeButtonX=5, SIZE=8 gives
	// 100+80-5-8 = 167.
	case LEFT:
	    closeButton.width = CLOSE_BUTTON_SIZE;
	    closeButton.height = CLOSE_BUTTON_SIZE;

	    closeButton.x = x + closeButtonY;
	    closeButton.y = y + height - closeButtonX - CLOSE_BUTTON_SIZE;
	    break;

	case RIGHT:
	    closeButton.width = CLOSE_BUTTON_SIZE;
	    closeButton.height = CLOSE_BUTTON_SIZE;

	    // Mirror of LEFT: closeButtonY is measured in from the right edge, and closeButtonX down
	    // from the top.
	    closeButton.x = x + width - closeButtonY - CLOSE_BUTTON_SIZE;
	    closeButton.y = y + closeButtonX;
	    break;

	default:
	    // Top and bottom tabs use the painted coordinates as they are.
	    closeButton.x = closeButtonX;
	    closeButton.y = closeButtonY;

	    closeButton.width = CLOSE_BUTTON_SIZE;
	    closeButton.height = CLOSE_BUTTON_SIZE;
	    break;
	}

	super.getButtons(buttons);
    }

    public void mousePressed(MouseEvent event, int button)
    {
	// The popup opens only on the selected tab, and only when no button index is given.
	if (selected && button < 0 && event.isPopupTrigger())
	{
	    JPopupMenu menu = createPopupMenu();
	    menu.show(pane, event.getX(), event.getY());
	    return;
	}

	super.mousePressed(event, button);
    }

    public void mouseReleased(MouseEvent event, int button)
    {
	if (selected)
	{
	    // Releasing on slot 1, the one getButtons fills with the close button, closes the tab.
	    if (button == 1)
	    {
		closeAction();
		return;
	    }
	    else if (button < 0 && event.isPopupTrigger())
	    {
		JPopupMenu menu = createPopupMenu();
		menu.show(pane, event.getX(), event.getY());
		return;
	    }
	}

	super.mouseReleased(event, button);
    }

    protected JPopupMenu createPopupMenu()
    {
	JPopupMenu menu = new JPopupMenu();
	ActionListener listener = new ActionListener() {
		public void actionPerformed(ActionEvent event)
		{
		    String command = event.getActionCommand();

		    // The listener dispatches on the action command set on each item below.
		    if (command.equals("moveToOppositeSide"))
		    {
			moveToOppositeSideAction();
		    }
		    else if (command.equals("close"))
		    {
			closeAction();
		    }
		}
	    };

	JMenuItem item = 
	    new JMenuItem(Msg.msg("CT.moveToOppositeSide"));
	item.addActionListener(listener);
	item.setActionCommand("moveToOppositeSide");
	menu.add(item);

	menu.addSeparator();

	item = new JMenuItem(Msg.msg("CT.close"));
	item.addActionListener(listener);
	item.setActionCommand("close");
	menu.add(item);

	return menu;
    }

    protected void moveToOppositeSideAction()
    {
	// Passes the negation of atStart to the pane.
	pane.moveTab(this, !atStart);
    }

    /**
     * Subclasses decide what closing does; both the close button and the popup's close item lead
     * here.
     */
    protected abstract void closeAction();

    // Data members ///////////////////////////////////////////////////////////

    protected Color background;
    protected Color reliefHighlight;

    protected int closeButtonX;
    protected int closeButtonY = -1;

    /**
     * Shared by all instances and written only by the first constructor.
     */
    protected static int CLOSE_BUTTON_SIZE;
    protected static int CLOSE_BUTTON_PAD;
    protected static Color CLOSE_BUTTON_COLOR;
    protected static BasicStroke CLOSE_BUTTON_STROKE;
}
