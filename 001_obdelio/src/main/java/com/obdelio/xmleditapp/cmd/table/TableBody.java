package com.obdelio.xmleditapp.cmd.table;

import com.obdelio.xml.doc.Element;

import java.util.ArrayList;

/**
 * The model of a table body: its rows and its cells laid out on a grid.
 * Built by calling {@link #addRow} for each row, then {@link #addCell} for
 * each cell of this row, from left to right.
 */
public class TableBody extends TableComponent
{
    protected final ArrayList<TableComponent> rows = 
        new ArrayList<TableComponent>();
    protected final ArrayList<Cell> cells = new ArrayList<Cell>();
    protected final SpanHelper spanHelper = new SpanHelper();
    protected int columnCount;
    /** [row][column]; built when first needed. */
    private Cell[][] grid;

    public TableBody(TableComponent parent, Element peerElement)
    {
        super(parent, peerElement);
    }

    /**
     * Adds a row and returns its model.
     */
    public TableComponent addRow(Element rowElement)
    {
        TableComponent row = new TableComponent(this, rowElement);
        rows.add(row);
        spanHelper.addRow();
        grid = null;
        return row;
    }

    /**
     * Adds a cell to the last row added, in the first free column.
     */
    public Cell addCell(Element cellElement, int rowSpan, int columnSpan)
    {
        int rowIndex = rows.size() - 1;
        int columnIndex = spanHelper.getNextColumn();
        if (rowSpan < 1) {
            rowSpan = 1;
        }
        if (columnSpan < 1) {
            columnSpan = 1;
        }
        spanHelper.addCell(rowSpan, columnSpan, columnIndex);

        Cell cell = new Cell(rows.get(rowIndex), cellElement,
                             rowIndex, columnIndex, rowSpan, columnSpan);
        cells.add(cell);
        columnCount = Math.max(columnCount, columnIndex + columnSpan);
        grid = null;
        return cell;
    }

    public int getRowCount()
    {
        return rows.size();
    }

    public int getColumnCount()
    {
        return columnCount;
    }

    public TableComponent getRow(int index)
    {
        return rows.get(index);
    }

    /**
     * Returns the index of the row whose peer is specified element; -1 if
     * there is no such row.
     */
    public int indexOfRow(Element rowElement)
    {
        for (int i = rows.size() - 1; i >= 0; --i) {
            if (rows.get(i).getPeerElement() == rowElement) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns all the cells, row after row, from left to right.
     */
    public Cell[] getCells()
    {
        return cells.toArray(new Cell[cells.size()]);
    }

    /**
     * Returns the cell whose peer is specified element; null if there is
     * no such cell.
     */
    public Cell getCell(Element cellElement)
    {
        for (Cell cell : cells) {
            if (cell.getPeerElement() == cellElement) {
                return cell;
            }
        }
        return null;
    }

    /**
     * Returns the cell which covers specified grid position; null if
     * there is none (row too short) or if the position is outside the grid.
     */
    public Cell getCellSpanning(int row, int column)
    {
        if (row < 0 || row >= rows.size() || column < 0 || column >= columnCount) {
            return null;
        }
        return getGrid()[row][column];
    }

    /**
     * Returns the distinct cells covering specified row, from left to right.
     */
    public Cell[] getCellsSpanningRow(int row)
    {
        ArrayList<Cell> list = new ArrayList<Cell>();
        for (int column = 0; column < columnCount; ++column) {
            Cell cell = getCellSpanning(row, column);
            if (cell != null && !list.contains(cell)) {
                list.add(cell);
            }
        }
        return list.toArray(new Cell[list.size()]);
    }

    /**
     * Returns the distinct cells covering specified column, from top to 
     * bottom.
     */
    public Cell[] getCellsSpanningColumn(int column)
    {
        ArrayList<Cell> list = new ArrayList<Cell>();
        for (int row = 0; row < rows.size(); ++row) {
            Cell cell = getCellSpanning(row, column);
            if (cell != null && !list.contains(cell)) {
                list.add(cell);
            }
        }
        return list.toArray(new Cell[list.size()]);
    }

    private Cell[][] getGrid()
    {
        if (grid == null) {
            int rowCount = rows.size();
            grid = new Cell[rowCount][columnCount];
            for (Cell cell : cells) {
                int lastRow = Math.min(rowCount, cell.rowIndex + cell.rowSpan);
                for (int i = cell.rowIndex; i < lastRow; ++i) {
                    for (int j = 0; j < cell.columnSpan; ++j) {
                        grid[i][cell.columnIndex + j] = cell;
                    }
                }
            }
        }
        return grid;
    }
}
