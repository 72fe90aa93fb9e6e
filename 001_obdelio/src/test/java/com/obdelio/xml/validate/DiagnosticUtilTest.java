/*
 * Tests the checks in DiagnosticUtil and the content guess in ContentTypeUtil. checkDocument
 * returns null for a document without a document type; with one, it reports ID problems in line
 * order and can drop duplicate-ID diagnostics. getDiagnosticSeverity picks the gravest severity,
 * and hasSevereValidityErrors counts data errors but not semantic ones. Documents load from
 * strings with line and column recorded, so line can read each diagnosed element's line.
 */
package com.obdelio.xml.validate;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.load.LoadOptions;

import java.io.StringReader;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

class DiagnosticUtilTest {
    static Document load(String xml) throws Exception {
        DocumentLoader loader = new DocumentLoader();
        loader.setOptions(LoadOptions.LINE_COLUMN);
        return loader.load(new InputSource(new StringReader(xml)));
    }

    static int line(Diagnostic diagnostic) {
        return ((int[]) diagnostic.getDiagnosedElement().getProperty(
            Constants.LINE_COLUMN_PROPERTY))[0];
    }

    @Test
    void checkDocumentSortsAndFiltersDiagnostics() throws Exception {
        // Elements a, b and c share the xml:id x, and d's value starts with a digit, which is not
        // a valid name.
        Document doc = load("<doc>\n<a xml:id='x'/>\n<b xml:id='x'/>\n<c xml:id='x'/>\n" +
                            "<d xml:id='1bad'/>\n</doc>");
        // Without a document type property, checkDocument returns null rather than an empty array.
        assertNull(DiagnosticUtil.checkDocument(doc, false));

        // Setting AnyDocumentType as the document type is enough for the xml:id checks to run.
        doc.putProperty(Constants.DOCUMENT_TYPE_PROPERTY, AnyDocumentType.INSTANCE);
        Diagnostic[] diagnostics = DiagnosticUtil.checkDocument(doc, false);
        // Element a, the first to use x, is not reported. Then come the duplicates b and c, and
        // then d with its bad value.
        assertArrayEquals(new int[] {3, 4, 5}, new int[] {
            line(diagnostics[0]), line(diagnostics[1]), line(diagnostics[2])});
        assertEquals("DUPLICATE_ID", diagnostics[0].getDiagnosticDetailId());
        // INVALID_DATA is the gravest severity here and counts as severe.
        assertEquals(Diagnostic.Severity.INVALID_DATA,
                     DiagnosticUtil.getDiagnosticSeverity(diagnostics));
        assertTrue(DiagnosticUtil.hasSevereValidityErrors(diagnostics));

        // Filtering removes both duplicates and keeps d.
        diagnostics = DiagnosticUtil.checkDocument(doc, true);
        assertEquals(1, diagnostics.length);
        assertEquals(5, line(diagnostics[0]));
    }

    @Test
    void brokenReferencesMatterLessThanSemanticErrors() {
        Element e = new Element(com.obdelio.xml.name.Name.get("e"));
        Diagnostic[] diagnostics = {
            new DiagnosticImpl(e, "r", Diagnostic.Severity.INVALID_REFERENCE),
            new DiagnosticImpl(e, "s", Diagnostic.Severity.SEMANTIC_ERROR)
        };
        // SEMANTIC_ERROR outranks INVALID_REFERENCE, yet neither counts as a severe validity
        // error. An empty array gives NONE.
        assertEquals(Diagnostic.Severity.SEMANTIC_ERROR,
                     DiagnosticUtil.getDiagnosticSeverity(diagnostics));
        assertFalse(DiagnosticUtil.hasSevereValidityErrors(diagnostics));
        assertEquals(Diagnostic.Severity.NONE,
                     DiagnosticUtil.getDiagnosticSeverity(new Diagnostic[0]));
    }

    @Test
    void contentTypeIsGuessedFromChildren() throws Exception {
        // a is empty and b holds only text. c holds an element between whitespace, which still
        // counts as element-only. d mixes text with an element.
        Element root = load("<r><a/><b>t</b><c> <x/> </c><d>t<x/></d></r>").getRootElement();
        ContentType[] expected = {
            ContentType.EMPTY, ContentType.DATA, ContentType.ELEMENT_ONLY, ContentType.MIXED1
        };
        for (int i = 0; i < expected.length; ++i) {
            assertEquals(expected[i], ContentTypeUtil.guessContentType(root.getChildElement(i)));
        }
    }
}
