/*
 * On save or save-as, walks the document and recomputes the row and column counts of each editable
 * TEI table from its row and cell children. Where the table's rows or cols attribute differs, it
 * is rewritten. traverseRows and traverseCells feed every row and cell into a SpanHelper, which
 * tracks the grid position using spans taken from each cell's own rows and cols attributes. All
 * changes made during one save are wrapped in a single document edit with one undo description.
 */
package com.obdelio.xmleditext.tei;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmledit.edit.UndoManager;
import com.obdelio.xmleditapp.cmd.table.SpanHelper;
import com.obdelio.xmleditapp.validatehook.Reason;
import com.obdelio.xmleditapp.validatehook.ValidateHook;

import java.net.URL;

/**
 * Implementation of ValidateHook.
 * <p>
 * When a document is saved, updates the <code>rows</code> and
 * <code>cols</code> attributes of its editable tables.
 */
public final class ValidateHookImpl implements ValidateHook, Constants
{
    public static final Name TABLE_ELEM = Name.get(TEI_NS, "table");
    public static final Name ROW_ELEM = Name.get(TEI_NS, "row");
    public static final Name CELL_ELEM = Name.get(TEI_NS, "cell");

    public static final Name ROWS_ATTR = Name.get(Namespace.NONE, "rows");
    public static final Name COLS_ATTR = Name.get(Namespace.NONE, "cols");

    public ValidateHookImpl()
    {
    }

    // Inherited javadoc:
    public void checkingDocument(Document doc, Reason reason, URL documentURL)
    {
        // A null reason does nothing, and every reason other than SAVE and SAVE_AS passes through
        // the switch untouched.
        if (reason == null) {
            return;
        }

        switch (reason) {
        case SAVE: case SAVE_AS:
            if (true) {
                // One-element arrays act as mutable counters that the anonymous handler and the
                // helper methods can update.
                final int[] fixes = new int[1];

                Traversal.traverse(
                    doc.getRootElement(),
                    new Traversal.HandlerBase() {
                        // Inherited javadoc:
                        public Object enterElement(Element elem) {
                            if (elem.getName() == TABLE_ELEM
                                && elem.isEditable()) {
                                // Each table gets its own SpanHelper and column maximum, so spans
                                // counted in one table never carry into another.
                                int[] maxCols = new int[1];
                                SpanHelper spanHelper = new SpanHelper();

                                traverseRows(elem, maxCols, spanHelper);

                                // The row count is the SpanHelper's next row after all rows are
                                // added. The column count is the largest next-column value seen
                                // after any cell.
                                int rows = spanHelper.getNextRow();
                                int cols = maxCols[0];

                                // A count of 0, such as for a table without row elements, leaves
                                // the attribute alone. The existing attribute is read with 1 as
                                // minimum and -1 as fallback; -1 never equals a positive count, so
                                // a fallback read always leads to a rewrite.
                                if (rows > 0 && elem.getIntAttribute(ROWS_ATTR, 1, Integer.MAX_VALUE, -1) != rows) {
                                    // The edit is opened only on the first change, so a save that
                                    // fixes nothing opens no edit and records no undo step. The
                                    // cols branch checks the same counter, so both attributes
                                    // share one edit.
                                    if (fixes[0] == 0) {
                                        doc.beginEdit();
                                    }
                                    elem.putAttribute(ROWS_ATTR, Integer.toString(rows));
                                    ++fixes[0];
                                }

                                if (cols > 0 && elem.getIntAttribute(COLS_ATTR, 1, Integer.MAX_VALUE, -1) != cols) {
                                    if (fixes[0] == 0) {
                                        doc.beginEdit();
                                    }
                                    elem.putAttribute(COLS_ATTR, Integer.toString(cols));
                                    ++fixes[0];
                                }
                            }

                            return null;
                        }
                    }
                    );

                // The edit opened for the first fix is closed once, after the whole traversal. The
                // undo description names the two attributes that may have been updated.
                if (fixes[0] > 0) {
                    doc.endEdit();
                    UndoManager.describeUndo(
                        doc,
                        Msg.msg("updateRowsCols", 
                                "table/@rows", "table/@cols"));
                }
            }
            break;
        }
    }

    private static void traverseRows(Element table, int[] maxCols,
                                     SpanHelper spanHelper)
    {
        for (Node row = table.getFirstChild(); row != null;
             row = row.getNextSibling()) {
            if (row.getType() == Node.Type.ELEMENT) {
                Element row2 = (Element)row;
                if (row2.getName() == ROW_ELEM) {
                    spanHelper.addRow();
                    
                    traverseCells(row2, maxCols, spanHelper);
                }
            }
        }
    }

    private static void traverseCells(Element row, int[] maxCols, 
                                      SpanHelper spanHelper)
    {
        for (Node cell = row.getFirstChild(); cell != null;
             cell = cell.getNextSibling()) {
            if (cell.getType() == Node.Type.ELEMENT) {
                Element cell2 = (Element)cell;
                if (cell2.getName() == CELL_ELEM) {
                    // Each cell's own rows and cols attributes, read with 1 as both minimum and
                    // fallback, give its spans to SpanHelper, which then reports the next column
                    // position.
                    spanHelper.addCell(cell2.getIntAttribute(ROWS_ATTR, 1, Integer.MAX_VALUE, 1),
                                       cell2.getIntAttribute(COLS_ATTR, 1, Integer.MAX_VALUE, 1));
                    int cols = spanHelper.getNextColumn();
                    if (cols > maxCols[0]) {
                        maxCols[0] = cols;
                    }     
                } 
            }         
        }
    }
}
