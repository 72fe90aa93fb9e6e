/*
 * Builds the TableBody model of a table that a GenericTableSpec describes, and writes cell spans
 * back through the spec's span attributes. createTableBody walks the body's child elements
 * recursively. A row element adds a row, then its cell children with spans read from the span
 * attributes. Any other element that is neither a table body nor a cell is entered as a row group.
 * Row and cell tests, new element names and sortability all come from the same spec.
 */
package com.obdelio.xmleditapp.cmd.table;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;

/**
 * Edits the tables described by a {@link GenericTableSpec}. Rows are
 * the children of the table body, or the children of its other child
 * elements (row groups).
 */
public class GenericTableEditor extends TableEditor
{
    protected final GenericTableSpec tableSpec;

    public GenericTableEditor(GenericTableSpec tableSpec)
    {
        this.tableSpec = tableSpec;
    }

    protected TableBody createTableBody(Element tableBodyElement)
    {
        TableBody body = new TableBody(null, tableBodyElement);
        addRows(tableBodyElement, body);
        return body;
    }

    private void addRows(Element parent, TableBody body)
    {
        for (Node child = parent.getFirstChild(); child != null; 
             child = child.getNextSibling()) {
            // Text, comments and other non-element children never become rows or row groups.
            if (child.getType() != Node.Type.ELEMENT) {
                continue;
            }
            Element element = (Element) child;

            if (tableSpec.isRow(element)) {
                body.addRow(element);
                for (Node n = element.getFirstChild(); n != null; 
                     n = n.getNextSibling()) {
                    if (n.getType() == Node.Type.ELEMENT && 
                        tableSpec.isCell((Element) n)) {
                        Element cell = (Element) n;
                        body.addCell(cell, getSpan(cell, tableSpec.rowSpanAttribute),
                                     getSpan(cell, tableSpec.columnSpanAttribute));
                    }
                }
            } else if (!tableSpec.isTableBody(element) && 
                       !tableSpec.isCell(element)) {
                // Reached only for elements that are not rows, table bodies or cells, so a nested
                // table body's rows are not merged into this body.
                addRows(element, body);
            }
        }
    }

    private static int getSpan(Element cell, Name attribute)
    {
        // When the spec names no span attribute, every cell spans exactly one row or column.
        if (attribute == null) {
            return 1;
        }
        return cell.getIntAttribute(attribute, 1, Integer.MAX_VALUE, 1);
    }

    protected boolean isRow(Element element)
    {
        return tableSpec.isRow(element);
    }

    protected boolean isCell(Element element)
    {
        return tableSpec.isCell(element);
    }

    protected Element newRowElement(Element likeRow)
    {
        // The new row gets likeRow's name, so it matches the same spec entry and gets the same
        // role from getRowRole.
        return new Element(likeRow.getName());
    }

    protected Element newCellElement(Element likeCell)
    {
        return new Element(likeCell.getName());
    }

    protected void setRowSpan(Element cell, int rowSpan)
    {
        setSpan(cell, tableSpec.rowSpanAttribute, rowSpan);
    }

    protected void setColumnSpan(Element cell, int columnSpan)
    {
        setSpan(cell, tableSpec.columnSpanAttribute, columnSpan);
    }

    private static void setSpan(Element cell, Name attribute, int span)
    {
        if (attribute == null) {
            return;
        }
        // A span of 1 is written as no attribute at all: a span of 3 puts "3", while a span of 1
        // removes any existing value.
        if (span > 1) {
            cell.putAttribute(attribute, Integer.toString(span));
        } else if (cell.hasAttribute(attribute)) {
            cell.removeAttribute(attribute);
        }
    }

    /**
     * Header and footer rows are not sorted.
     */
    protected boolean isSortableRow(Element row)
    {
        // Rows whose spec entry gives no role count as BODY and so are sorted; for a non-row
        // element getRowRole returns null, which is never BODY.
        return tableSpec.getRowRole(row) == Role.BODY;
    }
}
