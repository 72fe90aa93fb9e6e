package com.obdelio.xmleditapp.cmd.table;

import com.obdelio.xml.doc.Element;

/**
 * A cell of a {@link TableBody}: its position in the grid of the table and
 * the number of rows and columns it spans.
 */
public class Cell extends TableComponent
{
    protected final int rowIndex;
    protected final int columnIndex;
    protected final int rowSpan;
    protected final int columnSpan;

    public Cell(TableComponent row, Element peerElement, 
                int rowIndex, int columnIndex, int rowSpan, int columnSpan)
    {
        super(row, peerElement);
        this.rowIndex = rowIndex;
        this.columnIndex = columnIndex;
        this.rowSpan = rowSpan;
        this.columnSpan = columnSpan;
    }

    /**
     * The row which contains this cell.
     */
    public TableComponent getRow()
    {
        return parent;
    }

    public int getRowIndex()
    {
        return rowIndex;
    }

    public int getColumnIndex()
    {
        return columnIndex;
    }

    public int getRowSpan()
    {
        return rowSpan;
    }

    public int getColumnSpan()
    {
        return columnSpan;
    }
}
