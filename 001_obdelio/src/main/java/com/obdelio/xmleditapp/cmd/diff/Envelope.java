package com.obdelio.xmleditapp.cmd.diff;

import java.awt.Rectangle;
import java.util.Arrays;

/**
 * Computes a polygon enclosing the boxes of a node laid out on several
 * lines: down the right sides of the lines, then up their left sides.
 */
/*package*/ final class Envelope
{
    /**
     * The vertices of a polygon: the first <code>count</code> elements of
     * <code>x</code> and <code>y</code>.
     */
    public static final class Points
    {
        public int[] x = new int[16];
        public int[] y = new int[16];
        public int count;

        private void add(int px, int py)
        {
            if (count == x.length) {
                x = Arrays.copyOf(x, 2 * count);
                y = Arrays.copyOf(y, 2 * count);
            }
            x[count] = px;
            y[count] = py;
            ++count;
        }
    }

    private Rectangle[] lines = new Rectangle[8];

    /**
     * Stores in points the envelope of the first count rectangles of rects.
     * Rectangles overlapping vertically form one line.
     */
    public void compute(Rectangle[] rects, int count, Points points)
    {
        points.count = 0;
        if (count == 0) {
            return;
        }

        Rectangle[] sorted = Arrays.copyOf(rects, count);
        Arrays.sort(sorted, (r1, r2) -> r1.y - r2.y);

        int lineCount = 0;
        for (Rectangle r : sorted) {
            Rectangle line = (lineCount > 0) ? lines[lineCount - 1] : null;
            if (line != null && r.y < line.y + line.height) {
                line.add(r);
            } else {
                if (lineCount == lines.length) {
                    lines = Arrays.copyOf(lines, 2 * lineCount);
                }
                lines[lineCount++] = new Rectangle(r);
            }
        }

        for (int i = 0; i < lineCount; ++i) {
            Rectangle line = lines[i];
            points.add(line.x + line.width - 1, line.y);
            points.add(line.x + line.width - 1, line.y + line.height - 1);
        }
        for (int i = lineCount - 1; i >= 0; --i) {
            Rectangle line = lines[i];
            points.add(line.x, line.y + line.height - 1);
            points.add(line.x, line.y);
        }
    }
}
