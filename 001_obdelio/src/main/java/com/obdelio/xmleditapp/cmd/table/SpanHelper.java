package com.obdelio.xmleditapp.cmd.table;

import java.util.Arrays;

/**
 * Computes the grid position of the cells of a table whose cells may span
 * several rows and columns. Rows are added one after the other by
 * {@link #addRow}, then the cells of each row, from left to right, by
 * {@link #addCell}. A cell goes into the first column not already taken by
 * a cell of the same row or by a cell of a previous row spanning several
 * rows.
 */
public final class SpanHelper
{
    /** Index of the current row; -1 before the first row. */
    private int row;
    /** The column following the last cell added to the current row. */
    private int column;
    /** For each column, the index of the first row which it is free in. */
    private int[] freeFromRow;

    public SpanHelper()
    {
        freeFromRow = new int[16];
        reset();
    }

    /**
     * Forgets all the rows and cells added so far.
     */
    public void reset()
    {
        row = -1;
        column = 0;
        Arrays.fill(freeFromRow, 0);
    }

    /**
     * Starts a new row.
     */
    public void addRow()
    {
        ++row;
        column = 0;
    }

    /**
     * Returns the number of rows added so far, that is, the index of the
     * next row. The index of the current row is <code>getNextRow()-1</code>.
     */
    public int getNextRow()
    {
        return row + 1;
    }

    /**
     * Returns the column that the next cell of the current row goes into.
     * After the last cell of a row, this is the number of columns that
     * this row reaches.
     */
    public int getNextColumn()
    {
        int c = column;
        while (c < freeFromRow.length && freeFromRow[c] > row) {
            ++c;
        }
        return c;
    }

    /**
     * Adds a cell at {@link #getNextColumn} in the current row.
     */
    public void addCell(int rowSpan, int columnSpan)
    {
        addCell(rowSpan, columnSpan, getNextColumn());
    }

    /**
     * Adds a cell at specified column (normally &gt;= getNextColumn()) in
     * the current row.
     */
    public void addCell(int rowSpan, int columnSpan, int column)
    {
        if (rowSpan < 1) {
            rowSpan = 1;
        }
        if (columnSpan < 1) {
            columnSpan = 1;
        }

        int end = column + columnSpan;
        if (end > freeFromRow.length) {
            freeFromRow = Arrays.copyOf(freeFromRow, 
                                        Math.max(end, 2 * freeFromRow.length));
        }
        for (int c = column; c < end; ++c) {
            freeFromRow[c] = Math.max(freeFromRow[c], row + rowSpan);
        }

        this.column = end;
    }
}
