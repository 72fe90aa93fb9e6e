package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.gadget.EventDispatcher;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.PaintUtil;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styled.TableColumnWidth;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rows of a table. Each row is a list of {@link Cell}s, which are
 * placed on a grid from left to right, skipping the places taken by the
 * cells of previous rows spanning several rows. The width of each column
 * is computed from the minimum and preferred widths of its cells and from
 * the specified widths; all the cells of a row are as high as the highest
 * one.
 * <p>
 * Optionally, the columns and rows are labeled with their numbers, as in a
 * spreadsheet.
 */
public class TableBody extends ContainerBox
{
    /**
     * A cell: its content and how it is placed in the table.
     */
    public static class Cell
    {
        /** The content of the cell. */
        public Gadget gadget;
        /** The box of the cell (margins excepted); null for none. */
        public Style style;
        public int columnSpan = 1;
        public int rowSpan = 1;
        /** Width in pixels, or percents of the table if widthSpec1IsPercent; -1 if unspecified. */
        public int widthSpec1 = -1;
        public boolean widthSpec1IsPercent;
        /** Proportional width (such as <code>2*</code>); -1 if unspecified. */
        public int widthSpec2 = -1;
        /** The first column of the cell (0-based); -1 for the next free one. */
        public int startColumn = -1;

        // Computed by layout.
        int row, column, rowCount, columnCount;
        int x, y, width, height;
        int minWidth = -1, prefWidth, contentHeight;
        // The gadget has changed since it was measured.
        boolean dirty = true;
    }

    private final ArrayList<Cell[]> rows = new ArrayList<Cell[]>();
    private TableColumnWidth[] columnWidthSpecs;
    private int horizontalSpacing;
    private int verticalSpacing;
    private boolean addingColumnRowLabels;

    // Computed by layout.
    private int columnCount;
    private int[] columnX;
    private int[] columnWidth;
    private int[] rowY;
    private int[] rowHeight;
    private int labelWidth;
    private int labelHeight;

    public TableBody()
    {
        super();
    }

    public TableBody(Style style)
    {
        super(style);
    }

    /**
     * Appends a row of cells. The gadgets of the cells become children of
     * this body.
     */
    public void addRow(Cell[] cells)
    {
        rows.add(cells);
        for (Cell cell : cells) {
            addChild(cell.gadget);
        }
    }

    /**
     * Appends rows of cells at once.
     */
    public void addRows(List<Cell[]> newRows)
    {
        ArrayList<Gadget> list = new ArrayList<Gadget>(Arrays.asList(children));
        for (Cell[] cells : newRows) {
            rows.add(cells);
            for (Cell cell : cells) {
                cell.gadget.parent = this;
                list.add(cell.gadget);
            }
        }
        children = list.toArray(new Gadget[list.size()]);
    }

    /**
     * Removes all the rows.
     */
    public void removeAllRows()
    {
        EventDispatcher dispatcher = getEventDispatcher();
        for (Gadget child : children) {
            if (dispatcher != null) {
                dispatcher.gadgetRemoved(child);
            }
            child.parent = null;
        }
        children = NO_CHILDREN;
        rows.clear();
    }

    public int getRowCount()
    {
        return rows.size();
    }

    /**
     * Returns the number of columns of the grid; valid after a layout.
     */
    public int getColumnCount()
    {
        return columnCount;
    }

    /**
     * Specifies the width of the columns, in the order of the columns; an
     * item may be null.
     */
    public void setColumnWidthSpecs(TableColumnWidth[] specs)
    {
        columnWidthSpecs = specs;
    }

    /**
     * Sets the space between cells and around them.
     */
    public void setCellSpacing(int horizontal, int vertical)
    {
        horizontalSpacing = Math.max(0, horizontal);
        verticalSpacing = Math.max(0, vertical);
    }

    public boolean isAddingColumnRowLabels()
    {
        return addingColumnRowLabels;
    }

    /**
     * Specifies whether the columns and rows are labeled with their numbers.
     */
    public void setAddingColumnRowLabels(boolean adding)
    {
        addingColumnRowLabels = adding;
    }

    // ---------------------------------------------------------------------
    // Grid
    // ---------------------------------------------------------------------

    /**
     * Places the cells on the grid: sets the row, column, rowCount and
     * columnCount of each cell and returns the number of columns.
     */
    int placeCells()
    {
        int rowTotal = rows.size();
        ArrayList<boolean[]> taken = new ArrayList<boolean[]>();
        for (int r = 0; r < rowTotal; ++r) {
            taken.add(new boolean[8]);
        }

        int columns = 0;
        for (int r = 0; r < rowTotal; ++r) {
            int column = 0;
            for (Cell cell : rows.get(r)) {
                if (cell.startColumn > column) {
                    column = cell.startColumn;
                }
                while (isTaken(taken, r, column)) {
                    ++column;
                }

                int span = Math.max(1, cell.columnSpan);
                int rowSpan = Math.min(Math.max(1, cell.rowSpan), rowTotal - r);
                for (int i = r; i < r + rowSpan; ++i) {
                    for (int j = column; j < column + span; ++j) {
                        take(taken, i, j);
                    }
                }

                cell.row = r;
                cell.column = column;
                cell.rowCount = rowSpan;
                cell.columnCount = span;
                column += span;
                if (column > columns) {
                    columns = column;
                }
            }
        }
        return columns;
    }

    private static boolean isTaken(ArrayList<boolean[]> taken, int row, int column)
    {
        boolean[] flags = taken.get(row);
        return column < flags.length && flags[column];
    }

    private static void take(ArrayList<boolean[]> taken, int row, int column)
    {
        boolean[] flags = taken.get(row);
        if (column >= flags.length) {
            flags = Arrays.copyOf(flags, Math.max(2*flags.length, column + 1));
            taken.set(row, flags);
        }
        flags[column] = true;
    }

    // ---------------------------------------------------------------------
    // Layout
    // ---------------------------------------------------------------------

    protected void layoutContent(int maxWidth, int maxHeight,
                                 boolean layoutChildren)
    {
        columnCount = placeCells();
        int n = columnCount;

        labelWidth = labelHeight = 0;
        if (addingColumnRowLabels) {
            FontMetrics metrics = getFontMetrics(style.fontSpec.font);
            labelHeight = metrics.getHeight() + 2;
            labelWidth = metrics.stringWidth(Integer.toString(Math.max(1, rows.size()))) + 6;
        }

        // Minimum and preferred widths of the columns.
        int[] min = new int[n];
        int[] pref = new int[n];
        int[] fixed = new int[n];
        int[] percent = new int[n];
        int[] proportion = new int[n];
        Arrays.fill(fixed, -1);
        Arrays.fill(percent, -1);
        Arrays.fill(proportion, -1);
        if (columnWidthSpecs != null) {
            for (int c = 0; c < n && c < columnWidthSpecs.length; ++c) {
                TableColumnWidth spec = columnWidthSpecs[c];
                if (spec != null && spec.getWidthSpec() > 0) {
                    if (spec.isWidthSpecPercent()) {
                        percent[c] = spec.getWidthSpec();
                    } else {
                        fixed[c] = spec.getWidthSpec();
                    }
                }
            }
        }

        for (int pass = 1; pass <= 2; ++pass) {
            // Single column cells first, then spanning cells.
            for (Cell[] row : rows) {
                for (Cell cell : row) {
                    if ((cell.columnCount == 1) != (pass == 1)) {
                        continue;
                    }
                    if (layoutChildren || cell.dirty || cell.minWidth < 0) {
                        int frame = getCellFrameWidth(cell);
                        cell.gadget.layout(1, -1, true);
                        cell.minWidth = cell.gadget.width + frame;
                        cell.gadget.layout(-1, -1, true);
                        cell.prefWidth = cell.gadget.width + frame;
                        cell.dirty = true;
                    }
                    int cellMin = cell.minWidth;
                    int cellPref = cell.prefWidth;
                    int c = cell.column;
                    if (pass == 1) {
                        min[c] = Math.max(min[c], cellMin);
                        pref[c] = Math.max(pref[c], cellPref);
                        if (cell.widthSpec1 > 0) {
                            if (cell.widthSpec1IsPercent) {
                                percent[c] = Math.max(percent[c], cell.widthSpec1);
                            } else {
                                fixed[c] = Math.max(fixed[c], cell.widthSpec1);
                            }
                        }
                        if (cell.widthSpec2 >= 0) {
                            proportion[c] = Math.max(proportion[c], cell.widthSpec2);
                        }
                    } else {
                        int spacing = (cell.columnCount - 1)*horizontalSpacing;
                        spread(min, c, cell.columnCount, cellMin - spacing);
                        spread(pref, c, cell.columnCount, cellPref - spacing);
                    }
                }
            }
        }

        int available = (maxWidth > 0) ?
            maxWidth - labelWidth - (n + 1)*horizontalSpacing : -1;
        columnWidth = computeColumnWidths(min, pref, fixed, percent, proportion,
                                          available);

        columnX = new int[n + 1];
        int x = labelWidth + horizontalSpacing;
        for (int c = 0; c < n; ++c) {
            columnX[c] = x;
            x += columnWidth[c] + horizontalSpacing;
        }
        columnX[n] = x;

        // Lay out the cells in their final width, then compute row heights.
        int rowTotal = rows.size();
        rowHeight = new int[rowTotal];
        for (int pass = 1; pass <= 2; ++pass) {
            for (Cell[] row : rows) {
                for (Cell cell : row) {
                    if ((cell.rowCount == 1) != (pass == 1)) {
                        continue;
                    }
                    int cellWidth = columnX[cell.column + cell.columnCount] -
                        horizontalSpacing - columnX[cell.column];
                    if (layoutChildren || cell.dirty || cellWidth != cell.width) {
                        cell.width = cellWidth;
                        cell.gadget.layout(Math.max(1, cell.width - getCellFrameWidth(cell)),
                                           -1, true);
                        cell.contentHeight = cell.gadget.height;
                        cell.dirty = false;
                    }
                    int h = cell.contentHeight + getCellFrameHeight(cell);
                    if (pass == 1) {
                        rowHeight[cell.row] = Math.max(rowHeight[cell.row], h);
                    } else {
                        int last = cell.row + cell.rowCount - 1;
                        int spanned = (cell.rowCount - 1)*verticalSpacing;
                        for (int r = cell.row; r <= last; ++r) {
                            spanned += rowHeight[r];
                        }
                        if (h > spanned) {
                            rowHeight[last] += h - spanned;
                        }
                    }
                }
            }
        }

        rowY = new int[rowTotal + 1];
        int y = labelHeight + verticalSpacing;
        for (int r = 0; r < rowTotal; ++r) {
            rowY[r] = y;
            y += rowHeight[r] + verticalSpacing;
        }
        rowY[rowTotal] = y;

        for (Cell[] row : rows) {
            for (Cell cell : row) {
                cell.x = columnX[cell.column];
                cell.y = rowY[cell.row];
                cell.height = rowY[cell.row + cell.rowCount] - verticalSpacing - cell.y;
                Gadget gadget = cell.gadget;
                gadget.x = cell.x + getCellLeftFrame(cell);
                gadget.y = cell.y + getCellTopFrame(cell);
                if (cell.style == null) {
                    // The content paints the box of the cell: make it fill the cell.
                    gadget.height = cell.height;
                }
            }
        }

        width = Math.max(columnX[n], (maxWidth > 0 && hasProportions(proportion)) ? maxWidth : 0);
        height = Math.max(1, y);
    }

    private static boolean hasProportions(int[] proportion)
    {
        for (int p : proportion) {
            if (p >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Increases the widths of columns first..first+count-1 so that their sum
     * is at least total.
     */
    private static void spread(int[] widths, int first, int count, int total)
    {
        int sum = 0;
        for (int c = first; c < first + count; ++c) {
            sum += widths[c];
        }
        int extra = total - sum;
        for (int c = first; extra > 0 && c < first + count; ++c) {
            int share = extra/(first + count - c);
            widths[c] += share;
            extra -= share;
        }
    }

    /**
     * Returns the width of each column. Fixed widths are honored (if not
     * below the minimum width), percentages are relative to available;
     * proportional columns share what is left of available, if positive.
     * Otherwise each column gets its preferred width, reduced toward its
     * minimum width when they do not fit in available.
     */
    static int[] computeColumnWidths(int[] min, int[] pref, int[] fixed,
                                     int[] percent, int[] proportion,
                                     int available)
    {
        int n = min.length;
        int[] widths = new int[n];
        int[] minimum = new int[n];
        int sumMin = 0, sumPref = 0, weights = 0;
        for (int c = 0; c < n; ++c) {
            int w = pref[c];
            int m = min[c];
            if (fixed[c] >= 0) {
                w = m = Math.max(min[c], fixed[c]);
            } else if (percent[c] >= 0 && available > 0) {
                w = m = Math.max(min[c], percent[c]*available/100);
            } else if (proportion[c] > 0 && available > 0) {
                weights += proportion[c];
                w = m;
            }
            widths[c] = w;
            minimum[c] = m;
            sumMin += m;
            sumPref += w;
        }

        if (available <= 0) {
            return widths;
        }

        if (sumPref > available) {
            // Shrink the flexible part of the columns.
            int room = available - sumMin;
            int flexible = sumPref - sumMin;
            for (int c = 0; c < n; ++c) {
                int flex = widths[c] - minimum[c];
                widths[c] = minimum[c] +
                    ((room <= 0 || flexible == 0) ? 0 : (int) ((long) flex*room/flexible));
            }
        } else if (weights > 0) {
            int extra = available - sumPref;
            for (int c = 0; c < n && weights > 0; ++c) {
                if (proportion[c] > 0 && fixed[c] < 0 && percent[c] < 0) {
                    int share = (int) ((long) extra*proportion[c]/weights);
                    widths[c] += share;
                    extra -= share;
                    weights -= proportion[c];
                }
            }
        }
        return widths;
    }

    private static int getCellFrameWidth(Cell cell)
    {
        return (cell.style == null) ? 0 : Box.getFrameWidth(cell.style);
    }

    private static int getCellFrameHeight(Cell cell)
    {
        return (cell.style == null) ? 0 : Box.getFrameHeight(cell.style);
    }

    private static int getCellLeftFrame(Cell cell)
    {
        return (cell.style == null) ? 0 : cell.style.borderWidth + cell.style.paddingLeft;
    }

    private static int getCellTopFrame(Cell cell)
    {
        return (cell.style == null) ? 0 : cell.style.borderWidth + cell.style.paddingTop;
    }

    private Cell findCell(Gadget gadget)
    {
        for (Cell[] row : rows) {
            for (Cell cell : row) {
                if (cell.gadget == gadget) {
                    return cell;
                }
            }
        }
        return null;
    }

    /**
     * The width of the cell of child, as computed by the last layout.
     */
    public void getSizeConstraints(Gadget child, Dimension constraints)
    {
        Cell cell = findCell(child);
        if (cell == null || cell.width <= 0) {
            super.getSizeConstraints(child, constraints);
            return;
        }
        constraints.width = Math.max(1, cell.width - getCellFrameWidth(cell));
        constraints.height = -1;
    }

    /**
     * The cell of child is measured again by the layout which follows.
     */
    public void paintRelayout(Gadget child, int oldWidth, int oldHeight,
                              Side side, int length)
    {
        Cell cell = findCell(child);
        if (cell != null) {
            cell.dirty = true;
        }
        super.paintRelayout(child, oldWidth, oldHeight, side, length);
    }

    // ---------------------------------------------------------------------
    // Paint
    // ---------------------------------------------------------------------

    public void paint(Graphics graphics)
    {
        Box.drawBackground(graphics, style, width, height);
        Box.drawBorder(graphics, style, width, height);

        int dx = style.borderWidth + style.paddingLeft;
        int dy = style.borderWidth + style.paddingTop;
        for (Cell[] row : rows) {
            for (Cell cell : row) {
                if (cell.style != null) {
                    Graphics g = graphics.create(dx + cell.x, dy + cell.y,
                                                 cell.width, cell.height);
                    try {
                        Box.drawBackground(g, cell.style, cell.width, cell.height);
                        Box.drawBorder(g, cell.style, cell.width, cell.height);
                    } finally {
                        g.dispose();
                    }
                }
            }
        }

        if (addingColumnRowLabels && columnX != null) {
            paintLabels(graphics, dx, dy);
        }

        if (children.length > 0) {
            for (Gadget child : children) {
                Graphics g = graphics.create(child.x, child.y, child.width, child.height);
                try {
                    child.paint(g);
                } finally {
                    g.dispose();
                }
            }
        } else {
            graphics.translate(dx, dy);
            try {
                paintEmptyContent(graphics);
            } finally {
                graphics.translate(-dx, -dy);
            }
        }
    }

    private void paintLabels(Graphics graphics, int dx, int dy)
    {
        PaintUtil.configureTextRendering(graphics);
        graphics.setFont(style.fontSpec.font);
        FontMetrics metrics = graphics.getFontMetrics();
        graphics.setColor(Color.gray);

        for (int c = 0; c < columnCount; ++c) {
            String label = Integer.toString(c + 1);
            int w = metrics.stringWidth(label);
            graphics.drawString(label,
                                dx + columnX[c] + (columnWidth[c] - w)/2,
                                dy + 1 + metrics.getAscent());
        }
        for (int r = 0; r < rowHeight.length; ++r) {
            String label = Integer.toString(r + 1);
            int w = metrics.stringWidth(label);
            graphics.drawString(label, dx + labelWidth - 3 - w,
                                dy + rowY[r] + metrics.getAscent());
        }
    }
}
