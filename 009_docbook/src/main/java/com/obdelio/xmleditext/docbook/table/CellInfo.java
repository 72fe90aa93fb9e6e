package com.obdelio.xmleditext.docbook.table;

import com.obdelio.xml.doc.Element;

/**
 * Where a cell (ENTRY or ENTRYTBL) of a row group lies: its 0-based row and column, the rows and
 * columns it spans and the SPANSPEC and COLSPECs which determine them (null when none applies).
 */
final class CellInfo
{
    public Element element;
    public int row;
    public int column;

    /**
     * The first free column of the row, where the cell would be without a column name or span.
     */
    public int expectedColumn;

    public int rowSpan;
    public int columnSpan;
    public ColSpecInfo startColSpec;
    public ColSpecInfo endColSpec;
    public SpanSpecInfo spanSpec;

    public void clear()
    {
        element = null;
        row = 0;
        column = 0;
        expectedColumn = 0;
        rowSpan = 1;
        columnSpan = 1;
        startColSpec = null;
        endColSpec = null;
        spanSpec = null;
    }
}
