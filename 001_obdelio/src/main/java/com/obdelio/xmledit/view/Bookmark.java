/*
 * Draws a bookmark at a text location as a vertical bar with a triangular flag at its top or
 * bottom. relayout asks the document view for the location's rectangle and widens it so the flag
 * fits. paint then draws within those bounds, and only while the view shows marks.
 */
package com.obdelio.xmledit.view;

import com.obdelio.xmledit.edit.TextLocation;

import java.awt.Graphics;
import java.awt.Rectangle;

public class Bookmark extends TextLocationHighlight
{
    public Bookmark(DocumentView docView, TextLocation textLocation,
                    TextLocationHighlight.Settings settings)
    {
        this(docView, textLocation, settings, false);
    }

    protected Bookmark(DocumentView docView, TextLocation textLocation,
                       TextLocationHighlight.Settings settings, 
                       boolean triangleAtBottom)
    {
        super(docView, textLocation, settings);

        this.triangleAtBottom = triangleAtBottom;
    }

    /**
     * Widens the bounds by a quarter of the line height on each side. For example, height 16 gives
     * d = 4, moves x left by 4 and sets width to 8 + LINE_THICKNESS. A zero height leaves the
     * rectangle as modelToView set it.
     */
    public Rectangle relayout()
    {
        docView.modelToView(textLocation.getTextNode(), 
                            textLocation.getOffset(), bounds);
        int h = bounds.height;
        if(h > 0) {
            int d = h / 4;
            bounds.x -= d;
            bounds.width = 2 * d + LINE_THICKNESS;
        }

        return bounds;
    }

    public void paint(Graphics graphics)
    {
        int h = bounds.height;
        if(h > 0 && docView.isShowingMarks()) {
            int d = h / 4;
            // Adding d back gives the original x of the text location, where the bar is drawn.
            int x = bounds.x + d;
            int y = bounds.y;

            graphics.setColor(settings.color);

            graphics.fillRect(x, y, LINE_THICKNESS, h);

            int z;          
            if(triangleAtBottom) {
                z = y + (h - 1);

                // Draws d rows, each one pixel narrower per side than the row before. This forms a
                // triangle whose widest row lies at the bottom or top edge of the bar.
                for(; d > 0; --d) {
                    graphics.drawLine(
                        x - d, z, x + (LINE_THICKNESS - 1) + d, z);
                    --z;
                }
            } else {
                z = y;

                for(; d > 0; --d) {
                    graphics.drawLine(
                        x - d, z, x + (LINE_THICKNESS - 1) + d, z);
                    ++z;
                }
            }
        }
    }

    protected final boolean triangleAtBottom;
}
