/*
 * Checks the cell layout that RowGroupInfo computes for a CALS table group and how CALSTableEditor
 * keeps spans while inserting and deleting columns. Each test writes a three-column table with
 * columns a, b, c and a span bc, loads it, and compares a text layout of the cells with the
 * expected one. The editor is bound to the table group by setTableBodyElement before each edit.
 */
package com.obdelio.xmleditext.docbook.table;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obdelio.util.FileUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xml.load.LoadError;
import com.obdelio.xml.validate.DiagnosticImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CALSTableTest
{
    @TempDir
    File dir;

    /**
     * Returns the tgroup, the first child element of the table root; the rows given are placed
     * inside its tbody.
     */
    private Element loadTableGroup(String rows) throws Exception
    {
        File file = new File(dir, "table.xml");
        Files.writeString(file.toPath(),
            "<table><tgroup cols='3'>" +
            "<colspec colname='a'/><colspec colname='b'/><colspec colname='c'/>" +
            "<spanspec spanname='bc' namest='b' nameend='c'/>" +
            "<tbody>" + rows + "</tbody></tgroup></table>");
        Document doc = LoadDocument.load(FileUtil.fileToURL(file), 0, null,
                                         new ArrayList<LoadError>(),
                                         new ArrayList<LoadError>());
        return doc.getRootElement().getFirstChildElement();
    }

    /** Each cell as text:row,column,rowSpan x columnSpan. */
    private static String layout(Element tableGroup, ArrayList<DiagnosticImpl> problems)
    {
        StringBuilder b = new StringBuilder();
        // Reads the cells of the third RowGroupInfo that computeAll returns; the later tests pass
        // null instead of a problem list.
        for (CellInfo cell : RowGroupInfo.computeAll(tableGroup, problems)[2].cells) {
            b.append(cell.element.getText()).append(':').append(cell.row).append(',')
                .append(cell.column).append(',').append(cell.rowSpan).append('x')
                .append(cell.columnSpan).append(' ');
        }
        return b.toString().trim();
    }

    @Test
    void spansFollowColSpecsSpanSpecsAndMoreRows() throws Exception
    {
        // A spans columns a to b and, through morerows, two rows, so in the second row columns 0
        // and 1 are taken and C lands in column 2.
        Element tgroup = loadTableGroup(
            "<row><entry namest='a' nameend='b' morerows='1'>A</entry><entry>B</entry></row>" +
            "<row><entry>C</entry></row>" +
            "<row><entry colname='b'>D</entry><entry spanname='bc'>E</entry></row>");
        ArrayList<DiagnosticImpl> problems = new ArrayList<DiagnosticImpl>();

        // D names column b; E then cannot start at b, which D already took.
        assertEquals("A:0,0,2x2 B:0,2,1x1 C:1,2,1x1 D:2,1,1x1 E:2,2,1x1",
                     layout(tgroup, problems));
        // Exactly one problem is reported, the one for E.
        assertEquals(1, problems.size());
        // Three columns, taken from cols='3' or the three COLSPECs.
        assertEquals(3, RowGroupInfo.getColumnCount(tgroup, null));
    }

    @Test
    void columnEditsKeepNamedSpans() throws Exception
    {
        Element tgroup = loadTableGroup(
            "<row><entry namest='a' nameend='b'>AB</entry><entry>C</entry></row>" +
            "<row><entry>1</entry><entry>2</entry><entry>3</entry></row>");
        // The cell holding "2", the second entry of the last row.
        Element two = ((Element) tgroup.getLastChildElement().getLastChildElement())
            .getChildElement(1);

        CALSTableEditor editor = new CALSTableEditor();
        editor.setTableBodyElement(tgroup, null);
        // Inserting before cell "2" returns 1; the new empty cell takes column 1, which lies
        // inside a..b, so AB widens from 1x2 to 1x3 and cols becomes 4.
        assertEquals(1, editor.insertColumn(true, two));
        assertEquals("AB:0,0,1x3 C:0,3,1x1 1:1,0,1x1 :1,1,1x1 2:1,2,1x1 3:1,3,1x1",
                     layout(tgroup, null));
        assertEquals("4", tgroup.getAttribute(TableAttributeName.COLS));

        // Bound again to the edited table group before the second edit.
        editor.setTableBodyElement(tgroup, null);
        // Deleting through AB, the first cell of the first row, removes column 0: the returned
        // index is 0, "1" is gone, AB shrinks to 1x2 and cols goes back to 3.
        assertEquals(0, editor.deleteColumn(tgroup.getLastChildElement()
                                            .getFirstChildElement().getFirstChildElement()));
        assertEquals("AB:0,0,1x2 C:0,2,1x1 :1,0,1x1 2:1,1,1x1 3:1,2,1x1",
                     layout(tgroup, null));
        assertEquals("3", tgroup.getAttribute(TableAttributeName.COLS));
    }

    @Test
    void deletingLastSpannedColumnEndsSpanOnKeptColumn() throws Exception
    {
        Element tgroup = loadTableGroup(
            "<row><entry namest='a' nameend='c'>ABC</entry></row>" +
            "<row><entry>1</entry><entry>2</entry><entry>3</entry></row>");

        CALSTableEditor editor = new CALSTableEditor();
        editor.setTableBodyElement(tgroup, null);
        // Deleting through "3" removes column 2, which is where the a..c span ended; ABC then
        // spans the two kept columns.
        assertEquals(2, editor.deleteColumn(tgroup.getLastChildElement()
                                            .getLastChildElement().getLastChildElement()));
        assertEquals("ABC:0,0,1x2 1:1,0,1x1 2:1,1,1x1", layout(tgroup, null));
    }
}
