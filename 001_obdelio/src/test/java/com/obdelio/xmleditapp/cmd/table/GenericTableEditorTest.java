/*
 * Exercises the generic table editor on a 3 by 3 table built in memory. The names of its table,
 * row, cell and span attributes come from a table spec stored as a system property of the command
 * environment. editorFor parses that spec and gets an editor for any element of the table through
 * the factory. rows() flattens the table into one string per row, so each edit can be checked
 * against the whole layout. The tests cover the grid computed past spans, row and column insertion
 * and deletion, and spans grown by merging with a neighbour or shrunk by splitting one off.
 */
package com.obdelio.xmleditapp.cmd.table;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmledit.edit.XMLClipboard;

import java.awt.datatransfer.Clipboard;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GenericTableEditorTest {
    private static final Name ROWSPAN = Name.get("rowspan");
    private static final Name COLSPAN = Name.get("colspan");

    private CommandEnv env;
    private Element table;

    /**
     * Appends a td with the given text to the row; a span of 1 is left as a missing attribute, so
     * rows() prints such a cell without parentheses.
     */
    private static Element cell(Element row, String text, int rowSpan, int colSpan) {
        Element cell = new Element(Name.get("td"));
        cell.appendChild(new Text(text));
        if (rowSpan > 1) {
            cell.putAttribute(ROWSPAN, Integer.toString(rowSpan));
        }
        if (colSpan > 1) {
            cell.putAttribute(COLSPAN, Integer.toString(colSpan));
        }
        row.appendChild(cell);
        return cell;
    }

    /**
     * Joins the texts of one row's cells, adding "(rowspan,colspan)" only for a cell that has
     * either attribute; a missing one prints as "null", so F with colspan 2 gives "F(null,2)" and
     * an empty cell adds nothing.
     */
    private static String texts(Element row) {
        StringBuilder b = new StringBuilder();
        for (Element cell : row.getChildElements()) {
            b.append(cell.getText());
            String rs = cell.getAttribute(ROWSPAN);
            String cs = cell.getAttribute(COLSPAN);
            if (rs != null || cs != null) {
                b.append('(').append(rs).append(',').append(cs).append(')');
            }
        }
        return b.toString();
    }

    private String[] rows() {
        Element[] rows = table.getChildElements();
        String[] result = new String[rows.length];
        for (int i = 0; i < rows.length; ++i) {
            result[i] = texts(rows[i]);
        }
        return result;
    }

    /**
     * A | B | C      A spans 2 rows, F spans 2 columns.
     * A | D | E
     * F F   | G
     */
    @BeforeEach
    void setUp() {
        // The environment gets only a clipboard; it holds the system property the spec is later
        // parsed from.
        env = new CommandEnv(null, new XMLClipboard(new Clipboard("test")), null, 
                             null, null, null);
        env.setSystemProperty("test.tableSpec",
                              "table=table row=tr cell=td rowSpan=rowspan columnSpan=colspan");
        table = new Element(Name.get("table"));
        Element[] tr = new Element[3];
        for (int i = 0; i < 3; ++i) {
            table.appendChild(tr[i] = new Element(Name.get("tr")));
        }
        cell(tr[0], "A", 2, 1);
        cell(tr[0], "B", 1, 1);
        cell(tr[0], "C", 1, 1);
        cell(tr[1], "D", 1, 1);
        cell(tr[1], "E", 1, 1);
        cell(tr[2], "F", 1, 2);
        cell(tr[2], "G", 1, 1);
        new Document().appendChild(table);
    }

    private TableEditor editorFor(Element element) {
        String[] err = new String[1];
        // parse returns null and fills err[0] when the spec lacks a required part, as the two-part
        // spec in the first test shows.
        GenericTableSpec spec = GenericTableSpec.parse("test.tableSpec", err, env);
        GenericTableEditorFactory factory = 
            new GenericTableEditorFactory(new GenericTableEditor(spec));
        factory.tableSpec = spec;
        return factory.getTableEditor(element, env);
    }

    private Element td(int row, int index) {
        return table.getChildElement(row).getChildElement(index);
    }

    @Test
    void cellsAreLaidOutPastRowAndColumnSpans() {
        // D sits at row 1, column 1, because A, spanning rows 0 and 1, fills column 0 of row 1.
        TableBody body = editorFor(td(1, 0)).getTableBody();

        assertEquals(3, body.getRowCount());
        assertEquals(3, body.getColumnCount());
        Cell d = body.getCell(td(1, 0));
        assertEquals(1, d.getRowIndex());
        assertEquals(1, d.getColumnIndex());
        // Grid position (1, 0) is covered by A from row 0, and (2, 1) by F, whose colspan 2 covers
        // columns 0 and 1.
        assertSame(td(0, 0), body.getCellSpanning(1, 0).getPeerElement());
        assertSame(td(2, 0), body.getCellSpanning(2, 1).getPeerElement());
        assertEquals(2, body.getCellsSpanningColumn(0).length); // A, F
        assertEquals(2, body.getCellsSpanningRow(2).length); // F, G

        String[] err = new String[1];
        // A spec naming only the table and row elements is rejected.
        env.setSystemProperty("test.badSpec", "table=table row=tr");
        assertNull(GenericTableSpec.parse("test.badSpec", err, env));
        assertTrue(err[0] != null);
    }

    @Test
    void rowAndColumnEditsKeepSpansConsistent() {
        // Deleting the first row moves A, which spanned it, into the next one.
        TableEditor editor = editorFor(td(0, 1));
        // Once row 0 is gone, A loses its rowspan and moves ahead of D and E in the former row 1,
        // giving "ADE".
        assertEquals(0, editor.deleteRow(td(0, 1)));
        assertArrayEquals(new String[] { "ADE", "F(null,2)G" }, rows());

        // A column inserted inside F widens F instead of adding a cell.
        editor = editorFor(td(0, 0));
        // The new column falls inside F's span, so F's colspan goes from 2 to 3; the other row
        // gets a new empty td, which adds "" and leaves its string "ADE", and the column count
        // rises from 3 to 4.
        assertEquals(1, editor.insertColumn(false, td(0, 0)));
        assertArrayEquals(new String[] { "ADE", "F(null,3)G" }, rows());
        assertEquals(4, editor.getTableBody().getColumnCount());

        // A row inserted below the first one gets one cell per column.
        assertEquals(1, editor.insertRow(false, td(0, 0)));
        // The row inserted below row 0 gets one empty td for each of the 4 columns, since no cell
        // spans into it.
        assertEquals(4, table.getChildElement(1).getChildElementCount());
    }

    @Test
    void spansGrowByMergingNeighbourCellsAndShrinkBySplitting() {
        TableEditor editor = editorFor(td(0, 1));

        // B absorbs D below it.
        assertTrue(editor.canIncrRowSpan(td(0, 1)));
        // D lies directly below B in column 1, so B can grow; the merge gives B the text "BD" and
        // rowspan 2, and row 1 keeps only E.
        assertArrayEquals(new int[] { 0, 1 }, editor.incrRowSpan(td(0, 1)));
        assertArrayEquals(new String[] { "A(2,null)BD(2,null)C", "E", "F(null,2)G" }, rows());

        // G, in the last column, has no cell on its right to merge with.
        assertFalse(editor.canIncrColumnSpan(td(2, 1)));

        // Splitting gives B's last row back to a new empty cell, before E.
        assertArrayEquals(new int[] { 0, 1 }, editor.decrRowSpan(td(0, 1)));
        assertArrayEquals(new String[] { "A(2,null)BDC", "E", "F(null,2)G" }, rows());
        assertEquals("", td(1, 0).getText());
        // The new cell is in column 1 because A still covers column 0 of row 1.
        assertEquals(1, editor.getTableBody().getCell(td(1, 0)).getColumnIndex());
    }
}
