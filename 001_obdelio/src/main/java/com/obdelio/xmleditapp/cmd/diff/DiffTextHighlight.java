/*
 * Draws a text-range diff highlight over the rectangles that TextHighlight gathers in rectList,
 * one per piece of the range. Settings with isStrike false (cA, ca) underline each rectangle and
 * add short end ticks, while isStrike true (cD, cd) draws a line through its middle. Whether to
 * use a thicker stroke is decided on the first construction and then shared by every instance.
 */
package com.obdelio.xmleditapp.cmd.diff;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.TextHighlight;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;

final class DiffTextHighlight extends TextHighlight implements MarkConstants
{        
    public static class Settings extends TextHighlight.Settings
    {
        public final boolean isStrike;
        
        public Settings(Color color, boolean isStrike)
        {
            this.color = color;
            this.isStrike = isStrike;
        }
    }
    
    public static final Settings SETTINGS_cA = 
        new Settings(COLOR_A, false);
    
    public static final Settings SETTINGS_cD = 
        new Settings(COLOR_D, true);
    
    public static final Settings SETTINGS_ca = 
        new Settings(COLOR_a, false);
    
    public static final Settings SETTINGS_cd = 
        new Settings(COLOR_d, true);
    
    /**
     * Null until the first constructor call; after that it records whether THICK_STROKE was
     * created, so the pixel-scale test runs only once.
     */
    private static Boolean thick;
    private static BasicStroke THICK_STROKE;

    public DiffTextHighlight(DocumentView docView, 
        TextLocation from, TextLocation to, Settings settings)
    {
        super(docView, from, to, settings);
        
        if (thick == null)
        {
            if (AWTUtil.px(1f) > 1f)
            {
                thick = Boolean.TRUE;
                THICK_STROKE = new BasicStroke(AWTUtil.px(1f));
            }
            else
                thick = Boolean.FALSE;
        }
    }
    
    public boolean isPrintable()
    {
        return true;
    }
    
    public void paint(Graphics graphics)
    {
        if (!docView.isShowingMarks())
            return;

        // Only the first size entries of rectList.list are valid, so the loop stops at count
        // rather than at the array length.
        int count = rectList.size;

        if (count <= 0)
            return;

        Graphics2D g2 = (Graphics2D) graphics;

        Stroke oldStroke = null;
        
        if (THICK_STROKE != null)
        {
            oldStroke = g2.getStroke();
            g2.setStroke(THICK_STROKE);
        }
        
        Rectangle clip = g2.getClipBounds();

        g2.setColor(settings.color);

        Rectangle[] rectArray = rectList.list;

        for (int i = 0; i < count; i++)
        {
            // Rectangles that do not overlap the clip are skipped; a null clip means no clipping,
            // so every rectangle is drawn.
            Rectangle r = rectArray[i];

            //have we something to paint?
            if (clip == null ||
                (r.x < clip.x+clip.width &&
                 r.y < clip.y+clip.height &&
                 r.x+r.width > clip.x &&
                 r.y+r.height > clip.y))
            {
                int x1 = r.x;
                int x2 = x1 + r.width - 1;
                
                if (((Settings) settings).isStrike)
                {
                    // The strike line runs at half height; for example, y=20 and height=15 put it
                    // at y=27.
                    int yMiddle = r.y + r.height/2;
                    g2.drawLine(x1, yMiddle, x2, yMiddle);
                }
                else
                {
                    // Underline.
                    
                    int y2 = r.y + r.height - 1;
                    g2.drawLine(x1, y2, x2, y2);
                    
                    // Rectangles taller than 4 pixels get 2-pixel ticks rising from both ends of
                    // the underline; for example, y=20 and height=15 give an underline at y=34
                    // with ticks up to y=32.
                    if (r.height > 4)
                    {
                        int y1 = y2 - 2;
                        g2.drawLine(x1, y2, x1, y1);
                        g2.drawLine(x2, y2, x2, y1);
                    }
                }
            }
        }
        
        if (THICK_STROKE != null)
            g2.setStroke(oldStroke);
    }
}
