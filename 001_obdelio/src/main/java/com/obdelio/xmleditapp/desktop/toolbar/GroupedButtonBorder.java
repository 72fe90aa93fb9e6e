package com.obdelio.xmleditapp.desktop.toolbar;

import com.obdelio.guiutil.AWTUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;

/**
 * The border of a button belonging to a group of adjacent buttons: the group is outlined as a
 * whole, so the button at START has no right edge, the one at END no left edge beyond the
 * separating line and a button in the MIDDLE only this separating line. OTHER draws the whole
 * outline.
 */
public final class GroupedButtonBorder extends AbstractBorder
{
    private final ToolPosition position;

    public GroupedButtonBorder(ToolPosition position)
    {
	this.position = position;
    }

    public ToolPosition getPosition()
    {
	return position;
    }

    @Override
    public Insets getBorderInsets(Component c, Insets insets)
    {
	int pad = AWTUtil.px(3);
	insets.top = insets.bottom = pad;
	insets.left = (position == ToolPosition.MIDDLE ||
		       position == ToolPosition.END) ? pad - 1 : pad;
	insets.right = (position == ToolPosition.START ||
			position == ToolPosition.MIDDLE) ? pad - 1 : pad;
	return insets;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y,
			    int width, int height)
    {
	Color color = UIManager.getColor("Button.shadow");
	if (color == null) {
	    color = Color.GRAY;
	}
	if (c instanceof AbstractButton && 
	    ((AbstractButton) c).getModel().isRollover()) {
	    color = color.darker();
	}

	Color savedColor = g.getColor();
	g.setColor(color);

	int right = x + width - 1;
	int bottom = y + height - 1;

	g.drawLine(x, y, right, y);
	g.drawLine(x, bottom, right, bottom);
	// Adjacent buttons share the line drawn on the left of the second one.
	g.drawLine(x, y, x, bottom);
	if (position == ToolPosition.END || position == ToolPosition.OTHER) {
	    g.drawLine(right, y, right, bottom);
	}

	g.setColor(savedColor);
    }
}
