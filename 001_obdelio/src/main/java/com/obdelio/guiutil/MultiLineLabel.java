/*
 * Splits its text into lines and paints them one below another, each aligned left, centered or
 * right within the width left after the insets and margins. The preferred size is the widest line
 * and the line count times the font height, plus twice the margin and the insets.
 */
package com.obdelio.guiutil;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JComponent;

/**
 * A lightweight label displaying each line of its text (lines are
 * separated by newlines) with the same alignment.
 */
public class MultiLineLabel extends JComponent {
    public static final int LEFT = 0;
    public static final int CENTER = 1;
    public static final int RIGHT = 2;

    private String[] lines;
    private int alignment;
    private int margin;

    /**
     * @param alignment one of {@link #LEFT}, {@link #CENTER}, {@link #RIGHT}
     * @param margin room left on each side of the text
     */
    public MultiLineLabel(String text, int alignment, int margin) {
        this.alignment = alignment;
        this.margin = margin;
        setText(text);
        setFont(MultiLineJLabel.getLabelFont());
        setForeground(MultiLineJLabel.getLabelForeground());
    }

    public void setText(String text) {
        // Accepts CR LF, CR or LF; the -1 limit keeps trailing empty strings, so "a\n" gives two
        // rows, the second blank. Null text becomes one empty line. getText rejoins with "\n"
        // only.
        lines = ((text == null)? "" : text).split("\r\n|\r|\n", -1);
        revalidate();
        repaint();
    }

    public String getText() {
        return String.join("\n", lines);
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
        repaint();
    }

    public int getAlignment() {
        return alignment;
    }

    public Dimension getPreferredSize() {
        if (isPreferredSizeSet()) {
            return super.getPreferredSize();
        }
        FontMetrics fm = getFontMetrics(getFont());
        int width = 0;
        for (String line : lines) {
            width = Math.max(width, fm.stringWidth(line));
        }
        Insets insets = getInsets();
        return new Dimension(width + 2*margin + insets.left + insets.right,
                             lines.length * fm.getHeight() + 2*margin +
                             insets.top + insets.bottom);
    }

    protected void paintComponent(Graphics g) {
        Insets insets = getInsets();
        if (isOpaque()) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
        }

        FontMetrics fm = g.getFontMetrics(getFont());
        g.setFont(getFont());
        g.setColor(getForeground());
        int width = getWidth() - insets.left - insets.right - 2*margin;
        int y = insets.top + margin + fm.getAscent();
        for (String line : lines) {
            int x = insets.left + margin;
            int w = fm.stringWidth(line);
            // With 100 pixels of room and a 40-pixel line, CENTER adds (100-40)/2 = 30 to x and
            // RIGHT adds 60. Any other alignment value draws at the left.
            if (alignment == CENTER) {
                x += (width - w) / 2;
            } else if (alignment == RIGHT) {
                x += width - w;
            }
            g.drawString(line, x, y);
            y += fm.getHeight();
        }
    }
}
