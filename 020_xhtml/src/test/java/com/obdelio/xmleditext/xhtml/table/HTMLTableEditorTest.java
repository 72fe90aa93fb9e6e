package com.obdelio.xmleditext.xhtml.table;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.name.Name;

import java.io.StringReader;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

class HTMLTableEditorTest {
    /**
     * A row is inserted after the row of the selected cell, in a table whose rows are its
     * children as in one whose rows are in a tbody; a cell spanning the new row spans one more.
     */
    @Test
    void insertsARowAfterTheRowOfTheSelectedCell() throws Exception {
        for (String rows : new String[] {
                 "<tr><td>a</td><td rowspan='2'>b</td></tr><tr><td>c</td></tr>",
                 "<tbody><tr><td>a</td><td rowspan='2'>b</td></tr><tr><td>c</td></tr></tbody>" }) {
            Element table = new DocumentLoader().load(new InputSource(new StringReader(
                "<table xmlns='http://www.w3.org/1999/xhtml'>" + rows + "</table>")))
                .getRootElement();
            HTMLTableEditor editor = new HTMLTableEditor();
            editor.setTableBodyElement(table, null);
            Element a = editor.getTableBody().getCells()[0].getPeerElement();

            assertEquals(1, editor.insertRow(false, a));
            assertEquals(3, editor.getTableBody().getRowCount());
            Element inserted = editor.getTableBody().getRow(1).getPeerElement();
            assertEquals("tr", inserted.getLocalName());
            assertEquals(a.getParentElement().getParentElement(), inserted.getParentElement());
            assertEquals(1, inserted.getChildElementCount());
            assertEquals("3", editor.getTableBody().getCells()[1].getPeerElement()
                         .getAttribute(Name.get("rowspan")));
        }
    }
}
