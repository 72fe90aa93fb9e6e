/*
 * While it has no tabs and is at least 50 by 50 pixels, this split pane draws a border and a text
 * stamp running diagonally across its center in place of its normal painting. The colour, font
 * metrics and rotation factors are measured on the first such paint and reused after that.
 */
package com.obdelio.xmleditapp.desktop;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.TabbedSplitPane;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;

final class StampedTabbedSplitPane extends TabbedSplitPane
{
    // Label stamped when no tab exists.
    private final String stamp;

    // Attributes used to stamp the split pane when no tab exists.
    private Color labelColor;
    private Font  labelFont;
    private int   labelW;
    private int   labelAscent;
    private int   labelH;
    private double factor1;
    private double factor2;

    public StampedTabbedSplitPane(String stamp)
    {
        super();
        this.stamp = stamp;
    }

    protected void doPaintComponent(Graphics g)
    {
        int w;
        int h;

        if (tabs.length <= 0 && (w = getWidth()) >= 50 && 
            (h = getHeight()) >= 50) {
            paintStamp((Graphics2D) g, w, h);
        } else {
            super.doPaintComponent(g);
        }
    }

    private void paintStamp(Graphics2D g2, int w, int h)
    {
        if (labelColor == null) {
            labelColor = AWTUtil.toBorderColor(getBackground());
            labelFont  = new Font("Serif", Font.BOLD, 16);

            FontMetrics fontMetrics = g2.getFontMetrics(labelFont);

            labelW      = fontMetrics.stringWidth(stamp);
            labelAscent = fontMetrics.getAscent();
            labelH      = labelAscent + fontMetrics.getDescent();

            // Draw the label at a 45 degrees angle, rising from left
            // to right.
            double m = labelW / (double) labelH;
            // factor2 turns the width into the longest label whose 45 degree bounding box still
            // fits (maxW = w/factor2); factor1, which is negative, does the same for the height.
            // Example: a 100 by 20 label gives m = 5 and factor2 ≈ 0.849, so a 200 by 200 pane
            // gets maxW ≈ 235.7 and a scale of about 2.36.
            factor1 = Math.sin(-Math.PI/4) - Math.cos(-Math.PI/4)/m;
            factor2 = Math.cos(-Math.PI/4) - Math.sin(-Math.PI/4)/m;
        }
        
        // Draws on a copy so the translate, rotate and scale do not carry over into the caller's
        // Graphics; the copy is disposed at the end.
        g2 = (Graphics2D) g2.create();
        AWTUtil.setTextAntialiasing(g2);
        
        g2.setColor(labelColor);
        g2.drawRect(0, 0, w - 1, h - 1);

        g2.translate(w/2.0, h/2.0);

        // Rotated by a 45 degrees angle.
        g2.rotate(-Math.PI/4);

        double maxH = -h/factor1;
        double maxW =  w/factor2;

        double f = Math.min(maxH/labelW, maxW/labelW);            
        g2.scale(f, f);

        // Centers the label box on the origin, so after scaling it stays centered in the pane.
        g2.translate(-labelW/2.0, -labelH/2.0);

        g2.setColor(labelColor);
        g2.setFont(labelFont);

        g2.drawString(stamp, 0, labelAscent);

        g2.dispose();
    }
}
