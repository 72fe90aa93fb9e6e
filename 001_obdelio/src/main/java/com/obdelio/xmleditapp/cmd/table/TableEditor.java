/*
 * Rewrites the XML elements of a table body to insert, delete, copy, cut and paste rows and
 * columns, to sort rows, and to merge or split cells, reading positions from the TableBody model
 * that the subclass builds. setTableBodyElement must be called first; until then findCell and
 * findRowIndex find nothing, so every operation fails. Each public operation locates the selection
 * with findCell or findRowIndex. On failure it stores a message in lastError and returns -1 or
 * null; otherwise it makes its changes between beginEdit and endEdit. Within one operation the
 * model still describes the table as it was before the change, and endEdit then rebuilds it, so
 * indexes and Cell objects read earlier are stale afterwards.
 */
package com.obdelio.xmleditapp.cmd.table;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmledit.edit.ElementEditor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Edits a table through its model, a {@link TableBody}: inserts, deletes,
 * copies, pastes rows and columns, sorts rows and changes the spans of
 * cells. The model is rebuilt after each change.
 * <p>
 * Subclasses know the elements of a kind of table: they build the model
 * and create and change row and cell elements.
 * <p>
 * Operations take the selected element, which is a cell, a row or any
 * element inside a cell. Row and column operations return the index of the
 * row or column to be selected after the change, span operations the row
 * and column of the cell to be selected; -1 (or null) if the operation
 * failed, see {@link #getLastError}. For row and column insertions,
 * <code>before</code> tells on which side of the selection the row or
 * column is inserted.
 */
public abstract class TableEditor
{
    /**
     * Compares the strings with String.compareTo.
     */
    public static final Comparator<String> LEXICOGRAPHIC_COMPARATOR = 
        new Comparator<String>() {
            // Orders strings by UTF-16 code unit values, so uppercase letters sort before
            // lowercase ones and numbers compare digit by digit ("10" before "9"); sortRows never
            // passes null keys.
            public int compare(String s1, String s2) {
                return s1.compareTo(s2);
            }
        };

    /**
     * Supplies the XML clipboard read by parseElements; while it is null, every paste is refused.
     */
    protected CommandEnv commandEnv;
    /**
     * Null until setTableBodyElement; endEdit replaces it with a fresh model after each change.
     */
    protected TableBody tableBody;
    /**
     * Set from Msg when an operation fails; reset to null by setTableBodyElement.
     */
    protected String lastError;

    /**
     * Makes this editor edit the table body represented by specified 
     * element.
     */
    public void setTableBodyElement(Element tableBodyElement, 
                                    CommandEnv commandEnv)
    {
        this.commandEnv = commandEnv;
        // The model is built immediately, so the element must already hold the rows and cells to
        // be edited.
        tableBody = createTableBody(tableBodyElement);
        lastError = null;
    }

    public TableBody getTableBody()
    {
        return tableBody;
    }

    /**
     * Returns the reason why the last operation failed; null if it did not.
     */
    public String getLastError()
    {
        return lastError;
    }

    // -----------------------------------------------------------------------
    // Table specific
    // -----------------------------------------------------------------------

    /**
     * Builds the model of the table body represented by specified element.
     */
    protected abstract TableBody createTableBody(Element tableBodyElement);

    /**
     * parseRows accepts a paste only when every element passes this test.
     */
    protected abstract boolean isRow(Element element);

    /**
     * parseCells accepts a paste only when every element passes this test.
     */
    protected abstract boolean isCell(Element element);

    /**
     * Returns a new empty row element, similar to specified one.
     */
    protected abstract Element newRowElement(Element likeRow);

    /**
     * Returns a new empty cell element spanning a single row and column,
     * similar to specified one.
     */
    protected abstract Element newCellElement(Element likeCell);

    /**
     * Changes only the element; the Cell objects of the current model keep their old spans until
     * endEdit rebuilds it, so callers compute new spans from the old Cell values.
     */
    protected abstract void setRowSpan(Element cell, int rowSpan);

    protected abstract void setColumnSpan(Element cell, int columnSpan);

    /**
     * Returns false for the rows which sortRows must leave where they are.
     * This implementation returns true.
     */
    protected boolean isSortableRow(Element row)
    {
        // Rows for which this returns false are neither collected nor moved by sortRows.
        return true;
    }

    // -----------------------------------------------------------------------
    // Rows
    // -----------------------------------------------------------------------

    public boolean canInsertRow(boolean before, Element selected)
    {
        // The value of before does not matter: a row can be inserted on either side of any row
        // that is found.
        return findRowIndex(selected) >= 0;
    }

    public int insertRow(boolean before, Element selected)
    {
        // A null paste makes doInsertRows build one empty row shaped like the selected row.
        return doInsertRows(before, selected, null);
    }

    public boolean canPasteRow(boolean before, Element selected, String pastable)
    {
        // The clipboard text is parsed here and again by pasteRow; both fail when no command
        // environment is set.
        return findRowIndex(selected) >= 0 && parseRows(pastable) != null;
    }

    public int pasteRow(boolean before, Element selected, String pastable,
                        ElementEditor elementEditor)
    {
        Element[] rows = parseRows(pastable);
        if (rows == null) {
            lastError = Msg.msg("notRows");
            return -1;
        }
        // Pasted rows are inserted as they are, and cells of neighbouring rows that cross the
        // insertion point are lengthened by the number of pasted rows.
        return doInsertRows(before, selected, rows);
    }

    public boolean canDeleteRow(Element selected)
    {
        return findRowIndex(selected) >= 0;
    }

    public int deleteRow(Element selected)
    {
        int row = findRowIndex(selected);
        if (row < 0) {
            lastError = Msg.msg("noRow");
            return -1;
        }

        // doDeleteRow reads spans from the model of the table before the deletion; endEdit runs
        // even if it throws, so the model is always rebuilt.
        beginEdit();
        try {
            doDeleteRow(row);
        } finally {
            endEdit();
        }
        // The same index now names the row that followed the deleted one; after deleting the last
        // row it equals the row count.
        return row;
    }

    public boolean canCutRow(Element selected)
    {
        return canDeleteRow(selected);
    }

    public int cutRow(Element selected, StringBuilder clipboard)
    {
        // Copying first means a failed lookup leaves both the clipboard and the table unchanged;
        // copying edits nothing, so deleteRow finds the same row again.
        if (copyRow(selected, clipboard) < 0) {
            return -1;
        }
        return deleteRow(selected);
    }

    public boolean canCopyRow(Element selected)
    {
        return findRowIndex(selected) >= 0;
    }

    public int copyRow(Element selected, StringBuilder clipboard)
    {
        int row = findRowIndex(selected);
        if (row < 0) {
            lastError = Msg.msg("noRow");
            return -1;
        }

        // Only the row element is serialised: cells from earlier rows that span into this row
        // belong to their own row elements and are not copied.
        Element rowElement = tableBody.getRow(row).getPeerElement();
        clipboard.append(ElementEditor.formatNodes(
            new Node[] { rowElement }, 1, rowElement.getDocument()));
        return row;
    }

    private int doInsertRows(boolean before, Element selected, Element[] pasted)
    {
        int row = findRowIndex(selected);
        if (row < 0) {
            lastError = Msg.msg("noRow");
            return -1;
        }

        Element rowElement = tableBody.getRow(row).getPeerElement();
        Element parent = rowElement.getParentElement();
        // The side is chosen among the element siblings of the selected row, and every new row
        // goes before this same node, so pasted rows keep their order.
        Node insertBefore = before ? rowElement : rowElement.getNextSibling();
        // The new rows get index 'index'; the cells which cross the
        // boundary between rows index-1 and index span the new rows too.
        int index = before ? row : row + 1;

        beginEdit();
        try {
            // For example, inserting below row 2 uses index 3: a cell at row 1 spanning 3 rows
            // crosses boundary 3 and grows to 4 rows, while a one-row cell in row 2 gets a fresh
            // copy in the new row.
            int count = (pasted != null) ? pasted.length : 1;
            Element[] newRows = new Element[count];
            for (int i = 0; i < count; ++i) {
                if (pasted != null) {
                    newRows[i] = pasted[i];
                } else {
                    newRows[i] = newRowElement(rowElement);
                    // Walks the selected row cell by cell, not column by column; a gap in the
                    // model stops the walk and leaves the remaining columns of the new row without
                    // cells.
                    for (int column = 0; column < tableBody.getColumnCount(); ) {
                        Cell like = tableBody.getCellSpanning(row, column);
                        if (like == null) {
                            break;
                        }
                        // A cell crossing the boundary will be lengthened over the new row
                        // instead, so no cell is created for its columns.
                        if (!crossesRowBoundary(like, index)) {
                            Element cell = newCellElement(like.getPeerElement());
                            // New cells span one row and one column, so only the column span is
                            // copied; a 3-column cell yields one 3-column cell.
                            if (like.getColumnSpan() > 1) {
                                setColumnSpan(cell, like.getColumnSpan());
                            }
                            newRows[i].appendChild(cell);
                        }
                        // Jumps past every column the cell covers, whether or not a new cell was
                        // made for it.
                        column = like.getColumnIndex() + like.getColumnSpan();
                    }
                }
                parent.insertChild(insertBefore, newRows[i]);
            }

            // Because the model is still the old one, this finds exactly the cells that cross the
            // boundary above index; each grows by the number of inserted rows.
            for (Cell cell : tableBody.getCells()) {
                if (crossesRowBoundary(cell, index)) {
                    setRowSpan(cell.getPeerElement(), cell.getRowSpan() + count);
                }
            }
        } finally {
            endEdit();
        }
        return index;
    }

    private static boolean crossesRowBoundary(Cell cell, int row)
    {
        // True when the cell starts above row and still covers it. For a cell at row 1 spanning 3
        // rows, boundaries 2 and 3 are crossed but 1 and 4 are not.
        return cell.getRowIndex() < row && 
            cell.getRowIndex() + cell.getRowSpan() > row;
    }

    private void doDeleteRow(int row)
    {
        Element rowElement = tableBody.getRow(row).getPeerElement();
        // nextRow is taken from the model; it receives cells that start in the deleted row and
        // continue below it.
        TableComponent nextRow = 
            (row + 1 < tableBody.getRowCount()) ? tableBody.getRow(row + 1) : null;

        for (Cell cell : tableBody.getCells()) {
            int span = cell.getRowSpan();
            // Skips one-row cells, which leave with their row element, and cells that end at or
            // above row or start below it. A cell at row 1 spanning 2 rows shrinks when row 2 is
            // deleted, but not when row 3 is deleted.
            if (span <= 1 || 
                cell.getRowIndex() > row || cell.getRowIndex() + span <= row) {
                continue;
            }

            setRowSpan(cell.getPeerElement(), span - 1);
            // A cell starting in the deleted row would disappear with that row element, so it is
            // moved down after being shortened. Without a next row, it leaves with the row.
            if (cell.getRowIndex() == row && nextRow != null) {
                // Moves to the next row.
                Element cellElement = cell.getPeerElement();
                rowElement.removeChild(cellElement);
                // insertCell places it before the first cell of the next row that starts at or
                // after its column, judged from the old model.
                insertCell(nextRow, row + 1, cell.getColumnIndex(), cellElement);
            }
        }

        // The row is removed last, after the cells that start in it and continue below have been
        // taken out.
        rowElement.getParentElement().removeChild(rowElement);
    }

    /**
     * One non-row element rejects the whole paste.
     */
    private Element[] parseRows(String pastable)
    {
        Element[] elements = parseElements(pastable);
        if (elements == null) {
            return null;
        }
        for (Element element : elements) {
            if (!isRow(element)) {
                return null;
            }
        }
        return elements;
    }

    // -----------------------------------------------------------------------
    // Columns
    // -----------------------------------------------------------------------

    public boolean canInsertColumn(boolean before, Element selected)
    {
        // Column operations need a cell; a row element alone is not enough.
        return findCell(selected) != null;
    }

    public int insertColumn(boolean before, Element selected)
    {
        return doInsertColumn(before, selected, null);
    }

    public boolean canPasteColumn(boolean before, Element selected, 
                                  String pastable)
    {
        return findCell(selected) != null && parseCells(pastable) != null;
    }

    public int pasteColumn(boolean before, Element selected, String pastable,
                           ElementEditor elementEditor)
    {
        // Spans of the parsed cells are already reset to 1 here, so each fills one slot of the new
        // column.
        Element[] cells = parseCells(pastable);
        if (cells == null) {
            lastError = Msg.msg("notCells");
            return -1;
        }
        return doInsertColumn(before, selected, cells);
    }

    public boolean canDeleteColumn(Element selected)
    {
        return findCell(selected) != null;
    }

    public int deleteColumn(Element selected)
    {
        Cell selectedCell = findCell(selected);
        if (selectedCell == null) {
            lastError = Msg.msg("noCell");
            return -1;
        }
        // The first column of the selected cell is deleted; a wide selected cell loses only that
        // column and keeps its content.
        int column = selectedCell.getColumnIndex();

        beginEdit();
        try {
            // Cells covering the column from other positions are narrowed rather than removed. For
            // example, a cell over columns 1 to 3 keeps its content and spans 2 columns after
            // column 2 is deleted.
            for (Cell cell : tableBody.getCellsSpanningColumn(column)) {
                Element cellElement = cell.getPeerElement();
                if (cell.getColumnSpan() > 1) {
                    setColumnSpan(cellElement, cell.getColumnSpan() - 1);
                } else {
                    cellElement.getParentElement().removeChild(cellElement);
                }
            }
        } finally {
            endEdit();
        }
        // The returned index now names the column that followed the deleted one.
        return column;
    }

    public boolean canCutColumn(Element selected)
    {
        return canDeleteColumn(selected);
    }

    public int cutColumn(Element selected, StringBuilder clipboard)
    {
        // Same order as cutRow: nothing is deleted unless the copy succeeded.
        if (copyColumn(selected, clipboard) < 0) {
            return -1;
        }
        return deleteColumn(selected);
    }

    public boolean canCopyColumn(Element selected)
    {
        return findCell(selected) != null;
    }

    public int copyColumn(Element selected, StringBuilder clipboard)
    {
        Cell selectedCell = findCell(selected);
        if (selectedCell == null) {
            lastError = Msg.msg("noCell");
            return -1;
        }
        int column = selectedCell.getColumnIndex();

        // Wide cells are copied whole; pasting them back resets their spans to 1 in parseCells.
        Cell[] cells = tableBody.getCellsSpanningColumn(column);
        Node[] nodes = new Node[cells.length];
        for (int i = 0; i < cells.length; ++i) {
            nodes[i] = cells[i].getPeerElement();
        }
        clipboard.append(ElementEditor.formatNodes(
            nodes, nodes.length, selected.getDocument()));
        return column;
    }

    private int doInsertColumn(boolean before, Element selected, Element[] pasted)
    {
        Cell selectedCell = findCell(selected);
        if (selectedCell == null) {
            lastError = Msg.msg("noCell");
            return -1;
        }
        // The new column's index; after a cell at column 1 spanning 2 columns, it is 3.
        int column = before ? selectedCell.getColumnIndex() : 
            selectedCell.getColumnIndex() + selectedCell.getColumnSpan();

        beginEdit();
        try {
            // Index of the next unused pasted cell. Rows filled by a widened cell consume none;
            // surplus pasted cells are ignored, and missing ones are replaced by new cells.
            int next = 0;
            for (int row = 0; row < tableBody.getRowCount(); ++row) {
                // A cell covering both column-1 and column straddles the insertion point, so it is
                // widened instead of receiving a neighbour. For example, a cell at column 1
                // spanning 3 straddles insertion at 3 but not at 4.
                Cell crossing = (column > 0) ? 
                    tableBody.getCellSpanning(row, column - 1) : null;
                if (crossing != null && 
                    crossing.getColumnIndex() + crossing.getColumnSpan() > column) {
                    // Widened once, in its first row.
                    if (crossing.getRowIndex() == row) {
                        setColumnSpan(crossing.getPeerElement(), 
                                      crossing.getColumnSpan() + 1);
                    }
                    continue;
                }

                Element cell;
                if (pasted != null && next < pasted.length) {
                    cell = pasted[next++];
                } else {
                    // Inserting after the last column makes column equal the column count, so the
                    // last column is used as the model; a gap in the row falls back to the
                    // selected cell.
                    Cell like = tableBody.getCellSpanning(row, 
                                    Math.min(column, tableBody.getColumnCount() - 1));
                    cell = newCellElement((like != null) ? 
                                          like.getPeerElement() : 
                                          selectedCell.getPeerElement());
                }
                // insertCell works from the old model, so the cell goes before the first cell of
                // this row that starts at or after column.
                insertCell(tableBody.getRow(row), row, column, cell);
            }
        } finally {
            endEdit();
        }
        return column;
    }

    private Element[] parseCells(String pastable)
    {
        Element[] elements = parseElements(pastable);
        if (elements == null) {
            return null;
        }
        for (int i = 0; i < elements.length; ++i) {
            if (!isCell(elements[i])) {
                return null;
            }
            // The parsed elements are modified so each fills exactly one row and one column of the
            // new column.
            setRowSpan(elements[i], 1);
            setColumnSpan(elements[i], 1);
        }
        return elements;
    }

    // -----------------------------------------------------------------------
    // Sort
    // -----------------------------------------------------------------------

    /**
     * Rows can be sorted when no cell spans several rows.
     */
    public boolean canSortRows(Element selected)
    {
        // A cell spanning several rows ties those row elements together, which moving whole rows
        // would break; at least two rows are needed in the body.
        if (findCell(selected) == null || tableBody.getRowCount() < 2) {
            return false;
        }
        for (Cell cell : tableBody.getCells()) {
            if (cell.getRowSpan() > 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sorts the sortable rows having the same parent as the row of the
     * selected cell, using the text of the cells of its column as keys.
     * Returns Boolean.TRUE if done; null otherwise.
     */
    public Boolean sortRows(Element selected, final Comparator<String> comparator,
                           boolean descending)
    {
        if (!canSortRows(selected)) {
            lastError = Msg.msg("cannotSort");
            return null;
        }
        Cell selectedCell = findCell(selected);
        // Keys come from the first column of the selected cell; only rows sharing the parent of
        // the selected row take part.
        int column = selectedCell.getColumnIndex();
        Element parent = selectedCell.getRow().getPeerElement().getParentElement();

        final ArrayList<Element> rows = new ArrayList<Element>();
        final ArrayList<String> keys = new ArrayList<String>();
        for (int i = 0; i < tableBody.getRowCount(); ++i) {
            Element row = tableBody.getRow(i).getPeerElement();
            if (row.getParentElement() == parent && isSortableRow(row)) {
                Cell cell = tableBody.getCellSpanning(i, column);
                rows.add(row);
                // A row without a cell in that column sorts with the empty key.
                keys.add((cell == null) ? "" : 
                         cell.getPeerElement().getAllText(true).trim());
            }
        }
        // Rows under other parents or rows refused by isSortableRow may leave fewer than two
        // candidates even though canSortRows succeeded.
        if (rows.size() < 2) {
            lastError = Msg.msg("cannotSort");
            return null;
        }

        // Indexes are sorted instead of rows so that keys stay aligned with their rows.
        ArrayList<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < rows.size(); ++i) {
            order.add(i);
        }
        Comparator<Integer> byKey = new Comparator<Integer>() {
            public int compare(Integer i1, Integer i2) {
                return comparator.compare(keys.get(i1), keys.get(i2));
            }
        };
        // Collections.sort is stable, and reversing the comparator still reports equal keys as
        // equal, so rows with equal keys keep their document order in both directions.
        Collections.sort(order, descending ? byKey.reversed() : byKey);

        beginEdit();
        try {
            // The anchor is read before any removal: it is the node after the last collected row
            // and is never moved itself, so the rows reinserted before it come out in sorted
            // order.
            Node anchor = rows.get(rows.size() - 1).getNextSibling();
            for (Element row : rows) {
                parent.removeChild(row);
            }
            for (Integer i : order) {
                parent.insertChild(anchor, rows.get(i));
            }
        } finally {
            endEdit();
        }
        return Boolean.TRUE;
    }

    // -----------------------------------------------------------------------
    // Spans
    // -----------------------------------------------------------------------

    public boolean canIncrColumnSpan(Element selected)
    {
        Cell cell = findCell(selected);
        // Merging needs neighbours that fit exactly within the cell's rows; see getMergedRight.
        return cell != null && getMergedRight(cell) != null;
    }

    /**
     * Merges the selected cell with the cells on its right.
     */
    public int[] incrColumnSpan(Element selected)
    {
        Cell cell = findCell(selected);
        Cell[] merged = (cell == null) ? null : getMergedRight(cell);
        if (merged == null) {
            lastError = Msg.msg("cannotMerge");
            return null;
        }

        beginEdit();
        try {
            merge(cell, merged);
            // All merged cells share merged[0]'s column span, and the old span read from the model
            // is still valid. For example, a 1-column cell merged with 1-column neighbours becomes
            // 2 columns wide.
            setColumnSpan(cell.getPeerElement(), 
                          cell.getColumnSpan() + merged[0].getColumnSpan());
        } finally {
            endEdit();
        }
        // The cell keeps its first row and column, so its position is unchanged by the merge.
        return new int[] { cell.getRowIndex(), cell.getColumnIndex() };
    }

    public boolean canDecrColumnSpan(Element selected)
    {
        Cell cell = findCell(selected);
        return cell != null && cell.getColumnSpan() > 1;
    }

    /**
     * Gives the last column of the selected cell to a new cell.
     */
    public int[] decrColumnSpan(Element selected)
    {
        Cell cell = findCell(selected);
        if (cell == null || cell.getColumnSpan() <= 1) {
            lastError = Msg.msg("cannotSplit");
            return null;
        }

        beginEdit();
        try {
            int span = cell.getColumnSpan();
            // A 3-column cell becomes 2 columns wide, and the new cell placed right after it
            // covers the third column over the same rows.
            setColumnSpan(cell.getPeerElement(), span - 1);

            Element newCell = newCellElement(cell.getPeerElement());
            if (cell.getRowSpan() > 1) {
                setRowSpan(newCell, cell.getRowSpan());
            }
            Element cellElement = cell.getPeerElement();
            cellElement.getParentElement().insertChild(
                cellElement.getNextSibling(), newCell);
        } finally {
            endEdit();
        }
        return new int[] { cell.getRowIndex(), cell.getColumnIndex() };
    }

    public boolean canIncrRowSpan(Element selected)
    {
        Cell cell = findCell(selected);
        return cell != null && getMergedBelow(cell) != null;
    }

    /**
     * Merges the selected cell with the cells below it.
     */
    public int[] incrRowSpan(Element selected)
    {
        Cell cell = findCell(selected);
        Cell[] merged = (cell == null) ? null : getMergedBelow(cell);
        if (merged == null) {
            lastError = Msg.msg("cannotMerge");
            return null;
        }

        beginEdit();
        try {
            merge(cell, merged);
            setRowSpan(cell.getPeerElement(), 
                       cell.getRowSpan() + merged[0].getRowSpan());
        } finally {
            endEdit();
        }
        return new int[] { cell.getRowIndex(), cell.getColumnIndex() };
    }

    public boolean canDecrRowSpan(Element selected)
    {
        Cell cell = findCell(selected);
        // The new cell goes into the element of the cell's last row, which must exist. A cell at
        // row 3 spanning 2 rows in a 4-row table fails this test.
        return cell != null && cell.getRowSpan() > 1 && 
            cell.getRowIndex() + cell.getRowSpan() <= tableBody.getRowCount();
    }

    /**
     * Gives the last row of the selected cell to a new cell.
     */
    public int[] decrRowSpan(Element selected)
    {
        if (!canDecrRowSpan(selected)) {
            lastError = Msg.msg("cannotSplit");
            return null;
        }
        Cell cell = findCell(selected);

        beginEdit();
        try {
            // Computed before the span changes; the new cell takes over that row at the cell's
            // column with the same column span.
            int lastRow = cell.getRowIndex() + cell.getRowSpan() - 1;
            setRowSpan(cell.getPeerElement(), cell.getRowSpan() - 1);

            Element newCell = newCellElement(cell.getPeerElement());
            if (cell.getColumnSpan() > 1) {
                setColumnSpan(newCell, cell.getColumnSpan());
            }
            insertCell(tableBody.getRow(lastRow), lastRow, cell.getColumnIndex(), 
                       newCell);
        } finally {
            endEdit();
        }
        return new int[] { cell.getRowIndex(), cell.getColumnIndex() };
    }

    /**
     * The cells which start in the column following cell, in the rows of
     * cell, and which all have the same column span and do not stick out
     * of these rows. Null if there are no such cells.
     */
    private Cell[] getMergedRight(Cell cell)
    {
        int column = cell.getColumnIndex() + cell.getColumnSpan();
        int firstRow = cell.getRowIndex();
        int endRow = firstRow + cell.getRowSpan();
        // A cell already at the last column, or sticking out below the last row, has nothing to
        // merge on its right.
        if (column >= tableBody.getColumnCount() || 
            endRow > tableBody.getRowCount()) {
            return null;
        }

        ArrayList<Cell> list = new ArrayList<Cell>();
        for (int row = firstRow; row < endRow; ++row) {
            Cell next = tableBody.getCellSpanning(row, column);
            // Each row must hold a cell starting exactly at column, lying within the rows of cell,
            // and having the column span of the cell found in firstRow. The first iteration checks
            // firstRow itself, so that reference is never null when it is reached.
            if (next == null || next.getColumnIndex() != column ||
                next.getRowIndex() < firstRow ||
                next.getRowIndex() + next.getRowSpan() > endRow ||
                next.getColumnSpan() != 
                    tableBody.getCellSpanning(firstRow, column).getColumnSpan()) {
                return null;
            }
            // A neighbour spanning several of these rows is found once per row and kept once.
            if (!list.contains(next)) {
                list.add(next);
            }
        }
        return list.toArray(new Cell[list.size()]);
    }

    /**
     * The cells which start in the row following cell, in the columns of
     * cell, and which all have the same row span and do not stick out of
     * these columns. Null if there are no such cells.
     */
    private Cell[] getMergedBelow(Cell cell)
    {
        int row = cell.getRowIndex() + cell.getRowSpan();
        int firstColumn = cell.getColumnIndex();
        int endColumn = firstColumn + cell.getColumnSpan();
        // Unlike getMergedRight, only the row is range-checked here; the columns are checked cell
        // by cell in the loop.
        if (row >= tableBody.getRowCount()) {
            return null;
        }

        ArrayList<Cell> list = new ArrayList<Cell>();
        for (int column = firstColumn; column < endColumn; ++column) {
            Cell next = tableBody.getCellSpanning(row, column);
            // Same rules as getMergedRight with rows and columns swapped. The reference is the
            // cell below firstColumn, checked in the first iteration.
            if (next == null || next.getRowIndex() != row ||
                next.getColumnIndex() < firstColumn ||
                next.getColumnIndex() + next.getColumnSpan() > endColumn ||
                next.getRowSpan() != 
                    tableBody.getCellSpanning(row, firstColumn).getRowSpan()) {
                return null;
            }
            if (!list.contains(next)) {
                list.add(next);
            }
        }
        return list.toArray(new Cell[list.size()]);
    }

    /**
     * Moves the content of the merged cells to the end of cell and deletes
     * them.
     */
    private static void merge(Cell cell, Cell[] merged)
    {
        // Content is appended after the target's own children in the order the merged cells were
        // collected: top to bottom for right merges, left to right for merges below.
        Element target = cell.getPeerElement();
        for (Cell m : merged) {
            Element source = m.getPeerElement();
            for (Node child : source.getChildren()) {
                source.removeChild(child);
                target.appendChild(child);
            }
            source.getParentElement().removeChild(source);
        }
    }

    // -----------------------------------------------------------------------
    // Utilities
    // -----------------------------------------------------------------------

    /**
     * Returns the cell which is or contains specified element; null if
     * there is none.
     */
    protected Cell findCell(Element element)
    {
        if (tableBody == null) {
            return null;
        }
        Element bodyElement = tableBody.getPeerElement();
        // Walks up from the element but stops at the body element, so elements outside this table
        // body never match; a null element gives null.
        for (Element e = element; e != null && e != bodyElement; 
             e = e.getParentElement()) {
            Cell cell = tableBody.getCell(e);
            if (cell != null) {
                return cell;
            }
        }
        return null;
    }

    /**
     * Returns the index of the row which is or contains specified element;
     * -1 if there is none.
     */
    protected int findRowIndex(Element element)
    {
        if (tableBody == null) {
            return -1;
        }
        // Cells are tried first, so an element inside a cell spanning several rows yields the
        // cell's first row.
        Cell cell = findCell(element);
        if (cell != null) {
            return cell.getRowIndex();
        }
        Element bodyElement = tableBody.getPeerElement();
        for (Element e = element; e != null && e != bodyElement; 
             e = e.getParentElement()) {
            int index = tableBody.indexOfRow(e);
            if (index >= 0) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Inserts cellElement in specified row, before the first cell of this
     * row which starts at or after specified column.
     */
    private void insertCell(TableComponent row, int rowIndex, int column, 
                            Element cellElement)
    {
        Element rowElement = row.getPeerElement();
        Node before = null;
        Element last = null;
        // Cells spanning into this row from above are skipped because they live in other row
        // elements; only cells of this row decide the position.
        for (Cell cell : tableBody.getCellsSpanningRow(rowIndex)) {
            if (cell.getRowIndex() != rowIndex || cell.getRow() != row) {
                continue;
            }
            if (cell.getColumnIndex() >= column) {
                before = cell.getPeerElement();
                break;
            }
            last = cell.getPeerElement();
        }
        // When no cell starts at or after column, the new cell goes right after the last cell
        // visited; when the row has no cells of its own, before stays null.
        if (before == null && last != null) {
            before = last.getNextSibling();
        }
        rowElement.insertChild(before, cellElement);
    }

    private Element[] parseElements(String pastable)
    {
        if (pastable == null || commandEnv == null) {
            return null;
        }
        Node[] nodes = commandEnv.getXMLClipboard().copyNodes(pastable);
        if (nodes == null) {
            return null;
        }

        ArrayList<Element> elements = new ArrayList<Element>();
        for (Node node : nodes) {
            // Whitespace-only text between elements is ignored; any other node, such as a comment
            // or non-blank text, rejects the whole paste.
            if (node.getType() == Node.Type.ELEMENT) {
                elements.add((Element) node);
            } else if (node.getType() != Node.Type.TEXT ||
                       ((com.obdelio.xml.doc.Text) node).getText().trim().length() > 0) {
                return null;
            }
        }
        // A paste holding only blank text yields null rather than an empty array.
        if (elements.isEmpty()) {
            return null;
        }
        return elements.toArray(new Element[elements.size()]);
    }

    private void beginEdit()
    {
        Document doc = tableBody.getPeerElement().getDocument();
        // When the body element has no document, edits are not bracketed but the model is still
        // rebuilt by endEdit.
        if (doc != null) {
            doc.beginEdit();
        }
    }

    /**
     * Ends the edit and rebuilds the model.
     */
    private void endEdit()
    {
        Element bodyElement = tableBody.getPeerElement();
        Document doc = bodyElement.getDocument();
        if (doc != null) {
            doc.endEdit();
        }
        // The new model is built from the same body element, so an operation's changes become
        // visible to the next one only after this.
        tableBody = createTableBody(bodyElement);
    }
}
