package com.obdelio.guiutil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * A tab of a {@link TabbedSplitPane}: a label, an icon and the component
 * shown when the tab is selected. A tab is at the start or at the end of its
 * pane; each of these two groups has its own selected tab.
 * <p>The pane sets the bounds (<code>x</code>, <code>y</code>,
 * <code>width</code>, <code>height</code>, in pane coordinates) and the
 * <code>side</code> of the tab. A tab may have small buttons drawn in its
 * label: {@link #getButtons} gives their bounds and the mouse methods
 * receive the index of the button which has been clicked.
 */
public class Tab
{
    /**
     * The side of the pane where a tab is drawn.
     */
    public enum Side
    {
        TOP,
        BOTTOM,
        LEFT,
        RIGHT
    }

    /**
     * Room left around the icon and the label of a tab.
     */
    public static final int LABEL_MARGIN_WIDTH = AWTUtil.px(4);

    protected String label;
    protected Icon icon;
    protected Component component;

    protected TabbedSplitPane pane;
    protected boolean atStart = true;
    protected boolean selected;
    protected Side side = Side.TOP;
    protected int x;
    protected int y;
    protected int width;
    protected int height;

    private Object userData;
    private final Rectangle[] buttonBounds;

    /**
     * @param buttonCount number of the buttons of this tab, see
     * {@link #getButtons}
     */
    public Tab(String label, Icon icon, Component component, int buttonCount)
    {
        this.label = label;
        this.icon = icon;
        this.component = component;

        buttonBounds = new Rectangle[buttonCount];
        for (int i = 0; i < buttonCount; ++i) {
            buttonBounds[i] = new Rectangle();
        }
    }

    public String getLabel()
    {
        return label;
    }

    public Icon getIcon()
    {
        return icon;
    }

    public Component getComponent()
    {
        return component;
    }

    /**
     * Returns the pane containing this tab, null if none.
     */
    public TabbedSplitPane getPane()
    {
        return pane;
    }

    public boolean isAtStart()
    {
        return atStart;
    }

    public boolean isSelected()
    {
        return selected;
    }

    /**
     * Any object the user of this tab wants to attach to it.
     */
    public void setUserData(Object data)
    {
        userData = data;
    }

    public Object getUserData()
    {
        return userData;
    }

    /**
     * Returns the tool tip of this tab. By default, its label.
     */
    public String getToolTip()
    {
        return getLabel();
    }

    /**
     * Returns the color of the background of this tab; null to use the
     * colors of the pane.
     */
    public Color getBackground()
    {
        return null;
    }

    // -----------------------------------------------------------------------
    // Label
    // -----------------------------------------------------------------------

    protected Font getLabelFont()
    {
        Font font = (pane != null)? pane.getFont() : null;
        return (font != null)? font : UIManager.getFont("Label.font");
    }

    /**
     * Returns true if the label is drawn. By default, it is drawn when the tab
     * has no icon or is selected.
     */
    protected boolean showLabel()
    {
        return icon == null || selected;
    }

    protected int getLabelWidth(FontMetrics fm)
    {
        return fm.stringWidth(getLabel());
    }

    protected int getLabelHeight(FontMetrics fm)
    {
        return fm.getAscent() + fm.getDescent();
    }

    /**
     * Draws the label at <code>x</code>, <code>y</code>, vertically centered
     * in a line of height <code>h</code>. For a tab at the LEFT or RIGHT
     * side, <code>g</code> is rotated and the coordinates are relative to the
     * tab; otherwise they are those of the pane.
     */
    protected void paintLabel(Graphics g, int x, int y, int h, Font font,
                              FontMetrics fm, Color foreground,
                              Color reliefHighlight)
    {
        g.setColor(foreground);
        g.setFont(font);
        g.drawString(getLabel(), x,
                     y + (h / 2) + (fm.getAscent() - fm.getDescent()) / 2);
    }

    /**
     * Stores in each element of <code>buttons</code> the bounds, in pane
     * coordinates, of the button having this index; leaves it empty when
     * this button is not shown. Called after the tab has been painted.
     */
    protected void getButtons(Rectangle[] buttons)
    {
    }

    // -----------------------------------------------------------------------
    // Mouse
    // -----------------------------------------------------------------------

    /**
     * Invoked when a mouse button is pressed in this tab.
     *
     * @param button index of the button of this tab containing the mouse,
     * -1 if none
     */
    public void mousePressed(MouseEvent event, int button)
    {
        if (button < 0 && SwingUtilities.isLeftMouseButton(event) &&
            pane != null) {
            pane.selectTab(this);
        }
    }

    /**
     * Invoked when a mouse button is released in this tab.
     *
     * @param button index of the button of this tab containing the mouse,
     * -1 if none
     */
    public void mouseReleased(MouseEvent event, int button)
    {
    }

    // -----------------------------------------------------------------------
    // Used by TabbedSplitPane
    // -----------------------------------------------------------------------

    /**
     * Returns the length of the tab along its side.
     */
    int getLength(FontMetrics fm)
    {
        int length = 2 * LABEL_MARGIN_WIDTH;
        if (icon != null) {
            length += icon.getIconWidth();
        }
        if (showLabel()) {
            if (icon != null) {
                length += LABEL_MARGIN_WIDTH;
            }
            length += getLabelWidth(fm);
        }
        return length;
    }

    /**
     * Returns the thickness of the tab across its side.
     */
    int getThickness(FontMetrics fm)
    {
        int h = getLabelHeight(fm);
        if (icon != null) {
            h = Math.max(h, icon.getIconHeight());
        }
        return h + 2 * LABEL_MARGIN_WIDTH;
    }

    void paint(Graphics g, Color foreground, Color highlight, Color border)
    {
        Graphics2D g2 = (Graphics2D) g.create();
        AWTUtil.setTextAntialiasing(g2);

        Color bg = getBackground();
        if (bg == null && selected) {
            bg = highlight;
        }
        if (bg != null) {
            g2.setColor(bg);
            g2.fillRect(x, y, width, height);
        }
        if (selected) {
            g2.setColor(border);
            g2.drawRect(x, y, width - 1, height - 1);
        }

        // Label coordinates: absolute for a horizontal side, relative to the
        // rotated tab otherwise.
        int lx;
        int ly;
        int thickness;
        switch (side) {
        case LEFT:
            g2.translate(x, y + height);
            g2.rotate(-Math.PI / 2);
            lx = 0;
            ly = 0;
            thickness = width;
            break;
        case RIGHT:
            g2.translate(x + width, y);
            g2.rotate(Math.PI / 2);
            lx = 0;
            ly = 0;
            thickness = width;
            break;
        default:
            lx = x;
            ly = y;
            thickness = height;
        }

        int h = thickness - 2 * LABEL_MARGIN_WIDTH;
        lx += LABEL_MARGIN_WIDTH;
        ly += LABEL_MARGIN_WIDTH;

        if (icon != null) {
            icon.paintIcon(pane, g2, lx, ly + (h - icon.getIconHeight()) / 2);
            lx += icon.getIconWidth() + LABEL_MARGIN_WIDTH;
        }

        if (showLabel()) {
            Font font = getLabelFont();
            paintLabel(g2, lx, ly, h, font, g2.getFontMetrics(font), 
                       foreground, highlight);
        }

        g2.dispose();
    }

    /**
     * Returns the index of the button of this tab containing
     * <code>p</code>, -1 if none.
     */
    int buttonAt(Point p)
    {
        for (Rectangle r : buttonBounds) {
            r.setBounds(0, 0, 0, 0);
        }
        getButtons(buttonBounds);

        for (int i = 0; i < buttonBounds.length; ++i) {
            if (buttonBounds[i].contains(p)) {
                return i;
            }
        }
        return -1;
    }

    boolean contains(Point p)
    {
        return p.x >= x && p.x < x + width && p.y >= y && p.y < y + height;
    }
}
