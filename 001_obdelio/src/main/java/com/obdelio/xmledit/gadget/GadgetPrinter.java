/*
 * Splits a gadget into pages and prints it through Printable. begin fits the gadget's width to the
 * imageable width and splits its height into page start offsets, without cutting inside a
 * non-breakable range when it can avoid it. print then draws one page from those offsets, and end
 * drops the gadget so later print calls return NO_SUCH_PAGE. Header and footer settings are read
 * both when pages are split and when each page is drawn, so they should stay unchanged from begin
 * to the last page. Before each page the optional invoker is asked whether to continue, and a
 * refusal aborts the job.
 */
package com.obdelio.xmledit.gadget;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * Prints a gadget, cut into pages at the places allowed by
 * {@link Gadget#getNonBreakableVerticalRanges}, and scaled down to the
 * width of the page if needed. Each page may have a header and a footer,
 * made of a text at its beginning, middle and end; in these texts,
 * <code>{0}</code> is replaced by the page number and <code>{1}</code> by
 * the page count.
 */
public class GadgetPrinter implements Printable
{
    private Gadget gadget;
    private PrintInvoker invoker;
    /**
     * Ratio of printed units to gadget pixels, at most 1.0: a gadget 1000 wide on a 500-wide page
     * gets 0.5, and a narrower gadget is never enlarged.
     */
    private double scale;
    /**
     * Ascending gadget y offsets where each page begins. The first is 0, and the last page runs to
     * gadget.height.
     */
    private int[] pageStarts;

    private final String[] header = new String[3];
    private final String[] footer = new String[3];
    private Font headerFont = new Font("SansSerif", Font.PLAIN, 9);
    private Font footerFont = headerFont;
    private Color headerColor = Color.gray;
    private Color footerColor = Color.gray;
    private boolean headerUnderlined;
    private boolean footerOverlined;

    public void setInvoker(PrintInvoker invoker)
    {
        this.invoker = invoker;
    }

    public void setHeaderBegin(String text)
    {
        header[0] = text;
    }

    public void setHeaderMiddle(String text)
    {
        header[1] = text;
    }

    public void setHeaderEnd(String text)
    {
        header[2] = text;
    }

    public void setHeaderFont(Font font)
    {
        headerFont = font;
    }

    public void setHeaderColor(Color color)
    {
        headerColor = color;
    }

    public void setHeaderUnderlined(boolean underlined)
    {
        headerUnderlined = underlined;
    }

    public void setFooterBegin(String text)
    {
        footer[0] = text;
    }

    public void setFooterMiddle(String text)
    {
        footer[1] = text;
    }

    public void setFooterEnd(String text)
    {
        footer[2] = text;
    }

    public void setFooterFont(Font font)
    {
        footerFont = font;
    }

    public void setFooterColor(Color color)
    {
        footerColor = color;
    }

    public void setFooterOverlined(boolean overlined)
    {
        footerOverlined = overlined;
    }

    /**
     * Computes the pages of gadget for pageFormat.
     */
    public void begin(Gadget gadget, PageFormat pageFormat)
    {
        this.gadget = gadget;
        double width = pageFormat.getImageableWidth();
        scale = (gadget.width > width) ? width / gadget.width : 1.0;

        // Body height in gadget pixels: 600 printed units at scale 0.5 hold 1200 gadget pixels.
        int pageHeight = (int) (bodyHeight(pageFormat) / scale);
        int[] ranges = gadget.getNonBreakableVerticalRanges();

        ArrayList<Integer> starts = new ArrayList<Integer>();
        int start = 0;
        while (start < gadget.height) {
            starts.add(start);
            // Advancing by at least 1 ends the loop even when the header and footer leave no room
            // for the body.
            int end = start + Math.max(1, pageHeight);
            // A page does not end inside a non-breakable range which starts in it.
            for (int i = 0; ranges != null && i + 1 < ranges.length; i += 2) {
                // A range is a pair of y values in the flat array. With start 0, end 700 and range
                // 650..720, the page ends at 650. A range that begins exactly at start is not
                // moved, so a range taller than a page is still cut and the loop moves on.
                if (ranges[i] > start && ranges[i] < end && ranges[i + 1] >= end) {
                    end = ranges[i];
                }
            }
            start = end;
        }
        pageStarts = new int[starts.size()];
        for (int i = 0; i < pageStarts.length; ++i) {
            pageStarts[i] = starts.get(i);
        }
    }

    /**
     * Releases the printed gadget.
     */
    public void end()
    {
        gadget = null;
        pageStarts = null;
    }

    private int lineHeight(Font font, String[] texts)
    {
        for (String text : texts) {
            if (text != null) {
                return (int) Math.ceil(font.getSize2D() * 1.5);
            }
        }
        return 0;
    }

    private double bodyHeight(PageFormat pageFormat)
    {
        return pageFormat.getImageableHeight()
            - lineHeight(headerFont, header) - lineHeight(footerFont, footer);
    }

    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex)
        throws PrinterException
    {
        // gadget is null before begin and after end.
        if (gadget == null || pageIndex >= pageStarts.length) {
            return NO_SUCH_PAGE;
        }
        int pageCount = pageStarts.length;
        if (invoker != null && !invoker.printingPage(this, pageIndex, pageCount)) {
            throw new PrintCanceledException(this);
        }

        Graphics2D g = (Graphics2D) graphics.create();
        try {
            g.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
            int width = (int) pageFormat.getImageableWidth();
            int headerHeight = lineHeight(headerFont, header);
            int bodyHeight = (int) bodyHeight(pageFormat);

            // The underline goes on the last pixel row of the header. The overline goes on the
            // first row of the footer, just below the body.
            drawLine(g, header, headerFont, headerColor, 0, width, headerHeight,
                     headerUnderlined ? headerHeight - 1 : -1, pageIndex, pageCount);
            drawLine(g, footer, footerFont, footerColor, headerHeight + bodyHeight, width,
                     lineHeight(footerFont, footer),
                     footerOverlined ? headerHeight + bodyHeight : -1, pageIndex, pageCount);

            int top = pageStarts[pageIndex];
            // The last page ends at the gadget's bottom, not at a full page height.
            int bottom = (pageIndex + 1 < pageCount) ? pageStarts[pageIndex + 1] : gadget.height;
            g.clipRect(0, headerHeight, width, bodyHeight);
            g.translate(0, headerHeight);
            g.scale(scale, scale);
            // This clip is in scaled gadget units and stops the next page's content from showing
            // in this page's body.
            g.clipRect(0, 0, gadget.width, bottom - top);
            // Shifts the slice starting at top up to the top of the body area.
            g.translate(0, -top);
            // The text of a view is painted by its root gadget: print the root, moved so that
            // the printed gadget stands at the origin.
            Point origin = new Point();
            Gadget root = gadget.gadgetToRoot(origin);
            g.translate(-origin.x, -origin.y);
            root.print(g);
        } finally {
            g.dispose();
        }
        return PAGE_EXISTS;
    }

    private static void drawLine(Graphics2D g, String[] texts, Font font, Color color, int y,
                                 int width, int height, int ruleY, int pageIndex, int pageCount)
    {
        if (height == 0) {
            return;
        }
        g.setFont(font);
        g.setColor(color);
        FontMetrics fm = g.getFontMetrics();
        // Centers the text vertically in the line: the middle of ascent and descent lands on the
        // middle of the line.
        int baseline = y + (height + fm.getAscent() - fm.getDescent()) / 2;
        for (int i = 0; i < 3; ++i) {
            if (texts[i] == null) {
                continue;
            }
            // Only texts with a brace go through MessageFormat, so apostrophes in plain texts are
            // not taken as quotes. {0} becomes the 1-based page number.
            String text = (texts[i].indexOf('{') >= 0) ?
                MessageFormat.format(texts[i], pageIndex + 1, pageCount) : texts[i];
            int w = fm.stringWidth(text);
            // Begin is left-aligned, middle centered and end right-aligned within the width.
            int x = (i == 0) ? 0 : (i == 1) ? (width - w) / 2 : width - w;
            g.drawString(text, x, baseline);
        }
        // ruleY is -1 when no rule was asked for.
        if (ruleY >= 0) {
            g.drawLine(0, ruleY, width, ruleY);
        }
    }
}
