package com.obdelio.guiutil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

/**
 * A frame of a {@link Ribbon}: its components are stacked in columns no
 * higher than the maximum height of the frame, a new column starting when the
 * next component would not fit, at a column break or after a separator.
 * A caption may be drawn below the columns; the caption
 * <code>"SUPPRESS_CAPTION"</code> means none.
 */
public class RibbonFrame extends JPanel
{
    private static final String SUPPRESS_CAPTION = "SUPPRESS_CAPTION";

    private String caption;
    private int maxHeight;
    private int hgap;
    private int vgap;

    public RibbonFrame()
    {
        setLayout(new ColumnLayout());
        setOpaque(false);
        setBorder(DialogUtil.pxEmptyBorder(2, 2, 2, 2));
    }

    public void setCaption(String caption)
    {
        this.caption = caption;
        revalidate();
        repaint();
    }

    public String getCaption()
    {
        return caption;
    }

    /**
     * Sets the maximum height of a column; 0 or less: the height of the
     * tallest component, so that each column holds a single component.
     */
    public void setMaxHeight(int maxHeight)
    {
        this.maxHeight = maxHeight;
        revalidate();
    }

    public int getMaxHeight()
    {
        return maxHeight;
    }

    /**
     * Sets the gap between columns.
     */
    public void setHgap(int hgap)
    {
        this.hgap = hgap;
        revalidate();
    }

    public int getHgap()
    {
        return hgap;
    }

    /**
     * Sets the gap between the components of a column.
     */
    public void setVgap(int vgap)
    {
        this.vgap = vgap;
        revalidate();
    }

    public int getVgap()
    {
        return vgap;
    }

    /**
     * Returns the height of a column of <code>rows</code> small buttons
     * having an icon <code>iconSize</code> (unscaled) pixels high.
     */
    public int computeMaxHeight(int rows, int iconSize)
    {
        int size = AWTUtil.px(iconSize);
        JButton button = new JButton(new PlaceholderIcon(size, size));
        configureButton(button);
        return rows * button.getPreferredSize().height + (rows - 1) * vgap;
    }

    // -----------------------------------------------------------------------

    /**
     * A column break followed by a vertical line as high as a column.
     */
    public void addSeparator()
    {
        add(new JSeparator(SwingConstants.VERTICAL));
    }

    /**
     * Makes the next component start a new column.
     */
    public void addColumnBreak()
    {
        add(new ColumnBreak());
    }

    /**
     * Adds an empty cell as large as a small button.
     */
    public void addPlaceholder()
    {
        add(createPlaceholder());
    }

    /**
     * Adds and returns a group: a row of components taking a single cell.
     */
    public Container addGroup()
    {
        JPanel group = new JPanel();
        group.setLayout(new BoxLayout(group, BoxLayout.X_AXIS));
        group.setOpaque(false);
        add(group);
        return group;
    }

    /**
     * Adds to a group a vertical line.
     */
    public void addSeparator(Container group)
    {
        JSeparator separator = new JSeparator(SwingConstants.VERTICAL);
        int h = createPlaceholder().getPreferredSize().height;
        separator.setMaximumSize(new Dimension(AWTUtil.px(6), h));
        separator.setPreferredSize(new Dimension(AWTUtil.px(6), h));
        group.add(separator);
    }

    /**
     * Adds to a group a small horizontal gap.
     */
    public void addGap(Container group)
    {
        group.add(Box.createHorizontalStrut(AWTUtil.px(4)));
    }

    /**
     * Adds to a group an empty cell as large as a small button.
     */
    public void addPlaceholder(Container group)
    {
        group.add(createPlaceholder());
    }

    private static Component createPlaceholder()
    {
        int size = AWTUtil.px(16);
        JButton button = new JButton(new PlaceholderIcon(size, size));
        configureButton(button);
        Dimension d = button.getPreferredSize();
        return Box.createRigidArea(d);
    }

    // -----------------------------------------------------------------------

    /**
     * Gives a button the look of a ribbon button: not focusable, small
     * margins, its text broken in lines no wider than 20 'M'.
     */
    public static void configureButton(AbstractButton button)
    {
        FontMetrics fm = button.getFontMetrics(button.getFont());
        doConfigureButton(button, fm, 20 * fm.charWidth('M'));
    }

    /**
     * Same as {@link #configureButton(AbstractButton)} with the metrics of
     * the font of the button and the maximum width of a line of its text.
     * Text already in HTML is left as is.
     */
    public static void doConfigureButton(AbstractButton button, FontMetrics fm,
                                         int maxTextWidth)
    {
        button.setFocusable(false);
        button.setRolloverEnabled(true);
        int m = AWTUtil.px(2);
        button.setMargin(new Insets(m, m, m, m));

        String text = button.getText();
        if (text != null && !text.startsWith("<html>") &&
            fm.stringWidth(text) > maxTextWidth) {
            StringBuilder html = new StringBuilder("<html>");
            StringBuilder line = new StringBuilder();
            for (String word : text.split("\\s+")) {
                if (line.length() > 0 &&
                    fm.stringWidth(line + " " + word) > maxTextWidth) {
                    DialogUtil.appendHTML(line.toString(), html);
                    html.append("<br>");
                    line.setLength(0);
                }
                if (line.length() > 0) {
                    line.append(' ');
                }
                line.append(word);
            }
            DialogUtil.appendHTML(line.toString(), html);
            button.setText(html.toString());
        }
    }

    // -----------------------------------------------------------------------

    private boolean hasCaption()
    {
        return caption != null && !caption.equals(SUPPRESS_CAPTION);
    }

    private Font captionFont()
    {
        return AWTUtil.pxDeriveFont(getFont(), Font.PLAIN, -2);
    }

    private int captionHeight()
    {
        return hasCaption()? 
            getFontMetrics(captionFont()).getHeight() + AWTUtil.px(2) : 0;
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);

        if (hasCaption()) {
            Graphics g2 = g.create();
            AWTUtil.setTextAntialiasing(g2);
            Font font = captionFont();
            FontMetrics fm = g2.getFontMetrics(font);
            Insets insets = getInsets();
            g2.setFont(font);
            g2.setColor(getForeground());
            g2.drawString(caption, 
                          Math.max(insets.left, 
                                   (getWidth() - fm.stringWidth(caption)) / 2),
                          getHeight() - insets.bottom - fm.getDescent());
            g2.dispose();
        }
    }

    private static final class ColumnBreak extends JComponent
    {
    }

    /**
     * Stacks the components in columns.
     */
    private final class ColumnLayout implements LayoutManager
    {
        public void addLayoutComponent(String name, Component comp)
        {
        }

        public void removeLayoutComponent(Component comp)
        {
        }

        public Dimension preferredLayoutSize(Container parent)
        {
            return layout(false);
        }

        public Dimension minimumLayoutSize(Container parent)
        {
            return layout(false);
        }

        public void layoutContainer(Container parent)
        {
            layout(true);
        }

        /**
         * Computes the size of the frame and, if <code>place</code>, sets the
         * bounds of its components.
         */
        private Dimension layout(boolean place)
        {
            Insets insets = getInsets();
            int count = getComponentCount();

            int columnHeight = maxHeight;
            if (columnHeight <= 0) {
                for (int i = 0; i < count; ++i) {
                    Component c = getComponent(i);
                    if (!(c instanceof JSeparator)) {
                        columnHeight = Math.max(columnHeight, 
                                                c.getPreferredSize().height);
                    }
                }
            }

            int top = insets.top;
            int x = insets.left;
            int y = top;
            int columnWidth = 0;
            int right = x;
            for (int i = 0; i < count; ++i) {
                Component c = getComponent(i);
                boolean separator = (c instanceof JSeparator);
                boolean newColumn = (c instanceof ColumnBreak || separator);
                Dimension d = (c instanceof ColumnBreak)? 
                    new Dimension(0, 0) : c.getPreferredSize();

                if (y > top && 
                    (newColumn || y + d.height > top + columnHeight)) {
                    x += columnWidth + hgap;
                    y = top;
                    columnWidth = 0;
                }

                if (separator) {
                    int w = Math.max(d.width, AWTUtil.px(6));
                    if (place) {
                        c.setBounds(x, top, w, columnHeight);
                    }
                    right = x + w;
                    x += w + hgap;
                } else if (!(c instanceof ColumnBreak)) {
                    if (place) {
                        c.setBounds(new Rectangle(x, y, d.width, d.height));
                    }
                    y += d.height + vgap;
                    columnWidth = Math.max(columnWidth, d.width);
                    right = Math.max(right, x + columnWidth);
                }
            }

            int width = Math.max(right - insets.left, 
                                 hasCaption()? 
                                 getFontMetrics(captionFont()).stringWidth(caption) : 0);
            return new Dimension(insets.left + width + insets.right,
                                 insets.top + columnHeight + captionHeight() + 
                                 insets.bottom);
        }
    }
}
