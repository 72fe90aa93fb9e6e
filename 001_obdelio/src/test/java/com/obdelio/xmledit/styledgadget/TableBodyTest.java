/*
 * Lays out TableBody grids of test contents with zero cell spacing and checks where cells land and
 * how large they get. One test places cells that span rows and columns, plus one that asks for an
 * explicit start column. The other checks fixed and proportional width specs, and columns
 * shrinking to fit a narrow maximum width.
 */
package com.obdelio.xmledit.styledgadget;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obdelio.xmledit.styled.Style;

import java.awt.Graphics;

import org.junit.jupiter.api.Test;

class TableBodyTest
{
    /** A cell content which can shrink from its preferred width to its minimum width. */
    private static final class Content extends Box
    {
        /**
         * The range a content may shrink over; layoutContent keeps its width inside it.
         */
        private final int minWidth, prefWidth;

        Content(int minWidth, int prefWidth)
        {
            super(new Style());
            this.minWidth = minWidth;
            this.prefWidth = prefWidth;
        }

        protected void layoutContent(int maxWidth, int maxHeight, boolean layoutChildren)
        {
            // A positive maxWidth clamps the width to [minWidth, prefWidth]: Content(10, 100)
            // given 30 takes 30, and given 5 takes 10; otherwise it takes prefWidth. Every content
            // is 10 high, so with zero spacing each row is 10 pixels.
            width = (maxWidth > 0) ? Math.max(minWidth, Math.min(prefWidth, maxWidth)) : prefWidth;
            height = 10;
        }

        protected void paintContent(Graphics graphics)
        {
        }
    }

    /**
     * A startColumn of -1 leaves the placement to the body; the third row below passes 2 to ask
     * for column 2.
     */
    private static TableBody.Cell cell(Content content, int columnSpan, int rowSpan,
                                       int startColumn)
    {
        TableBody.Cell cell = new TableBody.Cell();
        cell.gadget = content;
        cell.columnSpan = columnSpan;
        cell.rowSpan = rowSpan;
        cell.startColumn = startColumn;
        return cell;
    }

    @Test
    void spansPlaceCellsOnTheGrid()
    {
        Content a = new Content(20, 30), b = new Content(20, 20), c = new Content(20, 20),
            d = new Content(20, 20), e = new Content(20, 20);
        TableBody body = new TableBody(new Style());
        // Zero spacing makes every expected offset just a sum of column widths or row heights.
        body.setCellSpacing(0, 0);
        body.addRow(new TableBody.Cell[] { cell(b, 1, 2, -1), cell(a, 2, 1, -1) });
        body.addRow(new TableBody.Cell[] { cell(c, 1, 1, -1), cell(d, 1, 1, -1) });
        body.addRow(new TableBody.Cell[] { cell(e, 1, 1, 2) });
        // B is 20 wide, so column 0 ends at 20. A spans columns 1 and 2, and the 20 pixel widths
        // that C and D give them leave room for A's preferred 30. Three 10 pixel rows make the
        // height 30.
        body.layout(-1, -1, true);

        assertEquals(3, body.getColumnCount());
        // B spans rows 0 and 1, so C and D go to columns 1 and 2; E is asked in column 2.
        assertEquals(0, b.x);
        assertEquals(20, b.height);
        assertEquals(20, a.x);
        assertEquals(20, c.x);
        assertEquals(40, d.x);
        assertEquals(10, d.y);
        assertEquals(40, e.x);
        assertEquals(20, e.y);
        assertEquals(60, body.width);
        assertEquals(30, body.height);
    }

    @Test
    void columnWidthsHonorSpecsAndShrinkToFit()
    {
        Content a = new Content(10, 10), b = new Content(10, 10), c = new Content(10, 10);
        TableBody.Cell fixed = cell(a, 1, 1, -1);
        fixed.widthSpec1 = 50;
        TableBody.Cell one = cell(b, 1, 1, -1);
        one.widthSpec2 = 1;
        TableBody.Cell three = cell(c, 1, 1, -1);
        three.widthSpec2 = 3;
        TableBody body = new TableBody(new Style());
        body.setCellSpacing(0, 0);
        body.addRow(new TableBody.Cell[] { fixed, one, three });
        // Column 1 gets its minimum 10 plus 45 of the 180, which puts c at 50 + 55 = 105. Column 2
        // gets 10 + 135 = 145, which fills the 250.
        body.layout(250, -1, true);

        // 250 - 50 - 2*10 = 180 shared 1:3 by the proportional columns.
        assertEquals(50, b.x);
        assertEquals(105, c.x);
        assertEquals(250, body.width);

        Content wide1 = new Content(10, 100), wide2 = new Content(10, 100);
        TableBody narrow = new TableBody(new Style());
        narrow.setCellSpacing(0, 0);
        narrow.addRow(new TableBody.Cell[] { cell(wide1, 1, 1, -1), cell(wide2, 1, 1, -1) });
        narrow.layout(60, -1, true);

        // Each column keeps its minimum 10 and gets half of the 40 pixels left.
        assertEquals(30, wide1.width);
        assertEquals(30, wide2.x);
    }
}
