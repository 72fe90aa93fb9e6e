package com.obdelio.xmleditext.docbook.table;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmleditapp.cmd.table.Cell;
import com.obdelio.xmleditapp.cmd.table.TableBody;
import com.obdelio.xmleditapp.cmd.table.TableEditor;

import java.util.ArrayList;
import java.util.IdentityHashMap;

/**
 * Edits the CALS tables of DocBook. The table body element is a TGROUP or an ENTRYTBL; its rows
 * are those of its THEAD, TFOOT and TBODY, in document order. Cells are laid out as
 * {@link RowGroupInfo} does (COLSPECs, SPANSPECs, namest/nameend, colname, morerows).
 * <p>
 * A column span is written as namest/nameend, naming COLSPECs which are added when missing. The
 * COLSPECs and the cols attribute follow the insertion and the deletion of columns.
 */
public final class CALSTableEditor extends TableEditor
{
    /**
     * New cells (not yet in the table) and the cells they were made like. A new cell takes the
     * column of its model.
     */
    private final IdentityHashMap<Element, Element> likeCells =
        new IdentityHashMap<Element, Element>();

    /**
     * The column being deleted, -1 when none.
     */
    private int deletedColumn = -1;

    public CALSTableEditor()
    {
    }

    // -----------------------------------------------------------------------
    // Model
    // -----------------------------------------------------------------------

    /**
     * The model of a TGROUP or ENTRYTBL: cells are placed at the column computed by
     * RowGroupInfo.
     */
    private static final class CALSTableBody extends TableBody
    {
        public CALSTableBody(Element tableGroup)
        {
            super(null, tableGroup);
        }

        public void addCell(Element cellElement, int rowIndex, int columnIndex,
                            int rowSpan, int columnSpan)
        {
            cells.add(new Cell(rows.get(rowIndex), cellElement,
                               rowIndex, columnIndex, rowSpan, columnSpan));
            columnCount = Math.max(columnCount, columnIndex + columnSpan);
        }
    }

    protected TableBody createTableBody(Element tableGroup)
    {
        likeCells.clear();

        CALSTableBody body = new CALSTableBody(tableGroup);
        RowGroupInfo[] groups = RowGroupInfo.computeAll(tableGroup, null);

        for (Node node = tableGroup.getFirstChild(); node != null;
             node = node.getNextSibling()) {
            RowGroupInfo group = null;
            for (RowGroupInfo g : groups) {
                if (g != null && g.rowGroup == node) {
                    group = g;
                }
            }
            if (group == null) {
                continue;
            }

            int firstRow = body.getRowCount();
            for (Node child = group.rowGroup.getFirstChild(); child != null;
                 child = child.getNextSibling()) {
                if (child instanceof Element && isRow((Element) child)) {
                    body.addRow((Element) child);
                }
            }
            int rowCount = body.getRowCount() - firstRow;

            for (CellInfo cell : group.cells) {
                if (cell.row >= rowCount) {
                    continue;
                }
                // A cell does not span rows beyond its row group.
                int rowSpan = Math.min(cell.rowSpan, rowCount - cell.row);
                body.addCell(cell.element, firstRow + cell.row, cell.column,
                             rowSpan, cell.columnSpan);
            }
        }

        return body;
    }

    protected boolean isRow(Element element)
    {
        return "row".equals(element.getLocalName());
    }

    protected boolean isCell(Element element)
    {
        String localName = element.getLocalName();
        return "entry".equals(localName) || "entrytbl".equals(localName);
    }

    /**
     * Only the rows of a TBODY are sorted.
     */
    protected boolean isSortableRow(Element row)
    {
        Element rowGroup = row.getParentElement();
        return rowGroup != null && "tbody".equals(rowGroup.getLocalName());
    }

    protected Element newRowElement(Element likeRow)
    {
        return new Element(likeRow.getName());
    }

    /**
     * Returns an empty ENTRY. If its column span is then set, it spans the columns starting at
     * the column of likeCell.
     */
    protected Element newCellElement(Element likeCell)
    {
        Element cell = new Element(Name.get(likeCell.getNamespace(), "entry"));
        likeCells.put(cell, likeCell);
        return cell;
    }

    protected void setRowSpan(Element cell, int rowSpan)
    {
        if (rowSpan > 1) {
            cell.putAttribute(TableAttributeName.MOREROWS,
                              Integer.toString(rowSpan - 1));
        } else if (cell.hasAttribute(TableAttributeName.MOREROWS)) {
            cell.removeAttribute(TableAttributeName.MOREROWS);
        }
    }

    protected void setColumnSpan(Element cell, int columnSpan)
    {
        Element anchor = cell;
        Cell model = tableBody.getCell(cell);
        if (model == null) {
            anchor = likeCells.get(cell);
            model = (anchor == null)? null : tableBody.getCell(anchor);
        }

        if (model == null) {
            // A cell pasted from elsewhere: positional.
            removeSpanAttributes(cell);
            return;
        }

        int first = model.getColumnIndex();
        // While a column is being deleted, the COLSPECs still count it: the span skips it.
        int last = first + columnSpan - 1;
        if (deletedColumn >= 0 && deletedColumn >= first && deletedColumn <= last) {
            if (deletedColumn == first) {
                ++first;
            }
            ++last;
        }

        if (columnSpan <= 1) {
            boolean named = cell.hasAttribute(TableAttributeName.NAMEST) ||
                cell.hasAttribute(TableAttributeName.COLNAME) ||
                cell.hasAttribute(TableAttributeName.SPANNAME);
            removeSpanAttributes(cell);
            if (named) {
                cell.putAttribute(TableAttributeName.COLNAME,
                                  getColSpecName(anchor, first));
            }
        } else {
            String startName = getColSpecName(anchor, first);
            String endName = getColSpecName(anchor, last);
            removeSpanAttributes(cell);
            cell.putAttribute(TableAttributeName.NAMEST, startName);
            cell.putAttribute(TableAttributeName.NAMEEND, endName);
        }
    }

    private static void removeSpanAttributes(Element cell)
    {
        Name[] names = {
            TableAttributeName.SPANNAME, TableAttributeName.NAMEST,
            TableAttributeName.NAMEEND, TableAttributeName.COLNAME
        };
        for (Name name : names) {
            if (cell.hasAttribute(name)) {
                cell.removeAttribute(name);
            }
        }
    }

    // -----------------------------------------------------------------------
    // COLSPECs
    // -----------------------------------------------------------------------

    /**
     * Returns the name of the COLSPEC of specified 0-based column, as seen from cell (a cell of
     * the table). The COLSPEC, or its name, is added when missing.
     */
    private static String getColSpecName(Element cell, int column)
    {
        RowGroupInfo info = new RowGroupInfo();
        info.compute(cell, new CellInfo());

        ColSpecInfo colSpec = info.getColSpec(column);
        if (colSpec != null && colSpec.name != null) {
            return colSpec.name;
        }

        String name = "c" + (column + 1);
        for (int i = 2; info.getColSpec(name) != null; ++i) {
            name = "c" + (column + 1) + "_" + i;
        }

        if (colSpec != null) {
            colSpec.element.putAttribute(TableAttributeName.COLNAME, name);
            return name;
        }

        Element parent = info.rowGroupHasColSpecs? info.rowGroup : info.tableGroup;
        Element newColSpec = new Element(Name.get(parent.getNamespace(), "colspec"));
        newColSpec.putAttribute(TableAttributeName.COLNUM,
                                Integer.toString(column + 1));
        newColSpec.putAttribute(TableAttributeName.COLNAME, name);

        // COLSPECs come first, ordered by column. One following the new COLSPEC has an explicit
        // colnum, because the new column was missing before it.
        Node before = null;
        Element last = null;
        for (int i = 0; i < info.colSpecCount; ++i) {
            ColSpecInfo spec = info.colSpecList[i];
            if (spec.number > column) {
                before = spec.element;
                break;
            }
            last = spec.element;
        }
        if (before == null) {
            before = (last != null)? last.getNextSibling() : parent.getFirstChild();
        }
        parent.insertChild(before, newColSpec);

        return name;
    }

    /**
     * Inserts (delta 1) or deletes (delta -1) specified 0-based column in the COLSPECs of the
     * table group and of its row groups: the COLSPECs of the following columns (and, when
     * inserting, of this one) are renumbered and, when deleting, those of the column removed.
     * Then updates the cols attribute.
     */
    private static void shiftColumns(Element tableGroup, int column, int delta)
    {
        shiftColSpecs(tableGroup, column, delta);
        for (Node node = tableGroup.getFirstChild(); node != null;
             node = node.getNextSibling()) {
            if (node instanceof Element) {
                String localName = ((Element) node).getLocalName();
                if ("thead".equals(localName) || "tfoot".equals(localName)) {
                    shiftColSpecs((Element) node, column, delta);
                }
            }
        }

        int cols = tableGroup.getIntAttribute(TableAttributeName.COLS, 1,
                                              Integer.MAX_VALUE, -1);
        if (cols > 0 && cols + delta > 0) {
            tableGroup.putAttribute(TableAttributeName.COLS,
                                    Integer.toString(cols + delta));
        }
    }

    private static void shiftColSpecs(Element parent, int column, int delta)
    {
        // Numbers are computed before anything changes, as RowGroupInfo does.
        ArrayList<Element> colSpecs = new ArrayList<Element>();
        ArrayList<Integer> numbers = new ArrayList<Integer>();
        int previous = 0;
        for (Node node = parent.getFirstChild(); node != null;
             node = node.getNextSibling()) {
            if (node instanceof Element &&
                "colspec".equals(((Element) node).getLocalName())) {
                Element colSpec = (Element) node;
                int number = colSpec.getIntAttribute(TableAttributeName.COLNUM,
                                                     1 + previous,
                                                     Integer.MAX_VALUE, -1);
                if (number < 0) {
                    number = 1 + previous;
                }
                previous = number;
                colSpecs.add(colSpec);
                numbers.add(number - 1);
            }
        }

        for (int i = 0; i < colSpecs.size(); ++i) {
            Element colSpec = colSpecs.get(i);
            int number = numbers.get(i);
            if (delta < 0 && number == column) {
                parent.removeChild(colSpec);
            } else if (number > column || (delta > 0 && number == column)) {
                colSpec.putAttribute(TableAttributeName.COLNUM,
                                     Integer.toString(number + 1 + delta));
            }
        }
    }

    // -----------------------------------------------------------------------
    // Columns
    // -----------------------------------------------------------------------

    public int insertColumn(boolean before, Element selected)
    {
        return insertColumn(before, selected, null, null);
    }

    public int pasteColumn(boolean before, Element selected, String pastable,
                           ElementEditor elementEditor)
    {
        return insertColumn(before, selected, pastable, elementEditor);
    }

    private int insertColumn(boolean before, Element selected, String pastable,
                             ElementEditor elementEditor)
    {
        Cell cell = findCell(selected);
        if (cell == null) {
            return (pastable == null)? super.insertColumn(before, selected) :
                super.pasteColumn(before, selected, pastable, elementEditor);
        }
        int column = before? cell.getColumnIndex() :
            cell.getColumnIndex() + cell.getColumnSpan();
        Element tableGroup = tableBody.getPeerElement();

        Document doc = tableGroup.getDocument();
        if (doc != null) {
            doc.beginEdit();
        }
        try {
            // The named columns at and after the new one move to the right, with their cells.
            shiftColumns(tableGroup, column, 1);
            return (pastable == null)? super.insertColumn(before, selected) :
                super.pasteColumn(before, selected, pastable, elementEditor);
        } finally {
            if (doc != null) {
                doc.endEdit();
            }
        }
    }

    public int deleteColumn(Element selected)
    {
        Cell cell = findCell(selected);
        if (cell == null) {
            return super.deleteColumn(selected);
        }
        Element tableGroup = tableBody.getPeerElement();

        Document doc = tableGroup.getDocument();
        if (doc != null) {
            doc.beginEdit();
        }
        try {
            deletedColumn = cell.getColumnIndex();
            int column = super.deleteColumn(selected);
            if (column >= 0) {
                shiftColumns(tableGroup, column, -1);
            }
            return column;
        } finally {
            deletedColumn = -1;
            if (doc != null) {
                doc.endEdit();
            }
        }
    }
}
