/*
 * Shows the insertion point as a highlight that blinks on a Swing timer. relayout picks the shape:
 * a thin bar in insert mode, the width of the next character in overwrite mode, or a small
 * triangle at the node's visible area when the location has no height. paint draws that shape with
 * the normal colour. Each timer tick in actionPerformed paints straight onto the view's Graphics,
 * either in the blink colour or by repainting the area to restore the normal caret. dispose stops
 * the timer.
 */
package com.obdelio.xmledit.view;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.edit.TextLocation;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

public class Caret extends TextLocationHighlight implements ActionListener
{
    public static class Settings extends TextLocationHighlight.Settings {
        /**
         * Delay in milliseconds between blink ticks; zero or less means no timer and no blinking.
         */
        public int blinkDelay;
        public Color blinkColor;

        public Settings() {
            color = Color.red;
            blinkDelay = 500; // 500ms
            blinkColor = Color.black;
        }
    }

    public Caret(DocumentView docView, TextLocation textLocation, 
                 Settings settings)
    {
        super(docView, textLocation, settings);

        if(settings.blinkDelay > 0) {
            blinkTimer = new Timer(settings.blinkDelay, this);
            blinkTimer.setCoalesce(true);

            blinkColor = settings.blinkColor;

            blinkTimer.start();
        }

        // Static, so it is computed once, by the first Caret built: the larger of 2 scaled pixels
        // and twice LINE_THICKNESS.
        if(DOUBLE_THICKNESS == 0)
            DOUBLE_THICKNESS = Math.max(AWTUtil.px(2), 2 * LINE_THICKNESS);
    }

    public void actionPerformed(ActionEvent ev)
    {
        if(bounds.height <= 0)
            return;

        if(docView.hasFocus() == false)
            return;

        // The cast holds because the constructor accepts only Caret.Settings.
        Settings settings = (Settings)this.settings;

        if(docView.isShowingMarks() == false)
            return;

        Graphics graphics = docView.getGraphics();
        if(graphics != null) {
            boolean blink;
            try {
                // Colours are compared by reference. The constructor starts blinkColor at
                // settings.blinkColor, so the first tick restores the normal caret and the second
                // paints the blink colour, alternating after that.
                if(blinkColor == settings.blinkColor) {
                    blinkColor = settings.color;
                    blink = false;
                } else {
                    blinkColor = settings.blinkColor;
                    blink = true;
                }

                graphics.setColor(blinkColor);

                if(hiddenLocation)
                    graphics.fillPolygon(triangleX, triangleY, 3);
                else {
                    if(blink)
                        paintBlink(graphics);
                    else {
                        // Restore the normal caret by repainting its area.
                        docView.repaint(
                            bounds.x, bounds.y, bounds.width, bounds.height, 
                            false);
                    }
                }
            } finally {
                // Graphics from getGraphics must be disposed even if painting throws.
                graphics.dispose();
            }
        }
    }

    protected void paintBlink(Graphics graphics)
    {
        // Fills all of the bounds, so a blink covers the whole character in overwrite mode and the
        // widened area in insert mode.
        graphics.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
    }

    public Rectangle relayout()
    {
        overwriteMode = docView.getOverwriteMode();

        // In overwrite mode the caret covers the character after the offset; at the end of the
        // text j is clamped to max, so i == j and the plain caret position is used.
        if(overwriteMode) {
            TextNode textNode = textLocation.getTextNode();
            int i = textLocation.getOffset();
            int j = i + 1;
            int max = textNode.getTextLength();
            if(j > max)
                j = max;

            if(i == j)
                docView.modelToView(textNode, i, bounds);
            else {
                docView.modelToView(textNode, i, textNode, j, rectList);

                // Only a single rectangle is taken as the character's area; zero or several fall
                // back to the plain position.
                if(rectList.size == 1) {
                    Rectangle r = rectList.list[0];

                    bounds.x = r.x;
                    bounds.y = r.y;
                    bounds.width = r.width;
                    bounds.height = r.height;
                } else {
                    // Character not mapped to a single rectangle: fall back
                    // to the plain caret position.
                    docView.modelToView(textNode, i, bounds);
                }
            }
        } else
            docView.modelToView(textLocation.getTextNode(), 
                                textLocation.getOffset(), bounds);

        int h = bounds.height;
        if(h > 0) {
            hiddenLocation = false;

            // With no width and x > 0 in insert mode, the bounds grow leftward. For example,
            // LINE_THICKNESS 1 and DOUBLE_THICKNESS 2 give x - 1 and width 2, and paintCaret still
            // draws the bar at the original x. At x 0 there is no room to the left, so the width
            // is just LINE_THICKNESS.
            if(bounds.width <= 0) {
                if(overwriteMode == false && bounds.x > 0) {
                    // Widen the caret to the left of x.
                    bounds.width = DOUBLE_THICKNESS;
                    bounds.x -= (bounds.width - LINE_THICKNESS);
                } else {
                    bounds.width = LINE_THICKNESS;
                }
            }
        } else {
            // The triangle's legs are z = 6 scaled pixels long from the top-left corner of the
            // node's visible rectangle, and the bounds are a (z+1)-pixel square. If vr is null,
            // the height stays at zero or less, so paint and blinking do nothing.
            hiddenLocation = true;

            Rectangle vr = docView.modelToVisibleView(
                textLocation.getTextNode());

            if(vr != null) {
                bounds.x = vr.x;
                bounds.y = vr.y;

                int z = AWTUtil.px(6);
                bounds.width = bounds.height = z+1;

                triangleX[0] = vr.x;
                triangleY[0] = vr.y;
                triangleX[1] = vr.x + z;
                triangleY[1] = vr.y;
                triangleX[2] = vr.x;
                triangleY[2] = vr.y + z;
            }
        }

        return bounds;
    }

    public void paint(Graphics graphics)
    {
        if(bounds.height > 0 && docView.isShowingMarks()) {
            graphics.setColor(settings.color);

            if(hiddenLocation)
                graphics.fillPolygon(triangleX, triangleY, 3);
            else
                paintCaret(graphics);
        }
    }

    /**
     * Overwrite mode draws the bar at the character's left edge; insert mode draws it at the right
     * edge of widened bounds, which is the text location's x.
     */
    protected void paintCaret(Graphics graphics)
    {
        int x = bounds.x;
        int y = bounds.y;
        int w = bounds.width;
        int h = bounds.height;

        if(overwriteMode)
            w = LINE_THICKNESS;
        else {
            if(w > LINE_THICKNESS) {
                x += (w - LINE_THICKNESS);
                w = LINE_THICKNESS;
            }
        }

        graphics.fillRect(x, y, w, h);
    }

    public void dispose()
    {
        // Stopping the timer ends further ticks that would paint on the view.
        if(blinkTimer != null)
            blinkTimer.stop();

        super.dispose();
    }

    //--------------------------------------------------------------------

    protected boolean hiddenLocation;
    protected boolean overwriteMode;
    /**
     * Reused on each overwrite-mode relayout.
     */
    protected RectangleListImpl rectList = new RectangleListImpl();
    protected int[] triangleX = new int[3];
    protected int[] triangleY = new int[3];

    protected Timer blinkTimer; // null when blinkDelay <= 0
    protected Color blinkColor;

    protected static int DOUBLE_THICKNESS;
}
