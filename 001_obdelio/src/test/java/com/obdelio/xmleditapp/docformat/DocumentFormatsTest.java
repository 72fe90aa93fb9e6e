/*
 * Registers a minimal text format with DocumentFormats and runs a document through it both ways.
 * The format is found by name and by URL or file-name suffix. Loading records which format
 * produced the document. saveDocument writes through that format for such a document and returns
 * false for a document built directly.
 */
package com.obdelio.xmleditapp.docformat;

import static org.junit.jupiter.api.Assertions.*;

import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.util.Preferences;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class DocumentFormatsTest {
    /**
     * A line of text becomes the name of the root element, and back.
     */
    private static final class WordFormat implements DocumentFormat {
        public String getName() { return "word"; }
        public String getDescription() { return null; }
        public boolean isTextFormat() { return true; }
        /**
         * A format is picked by the file-name ending ".word" alone.
         */
        public boolean supportsFormat(String name) { return name.endsWith(".word"); }
        public void setPreferences(Preferences preferences) {}
        public Preferences getPreferences() { return null; }
        public PreferencesSheet getPreferencesSheet() { return null; }

        /**
         * Reads the whole stream as UTF-8, trims it and uses the result as the root element's
         * name, so "hello\n" gives a root named "hello".
         */
        public Document loadDocument(InputStream in, URL url) throws Exception {
            Document doc = new Document();
            doc.appendChild(new Element(Name.get(
                new String(in.readAllBytes(), StandardCharsets.UTF_8).trim())));
            return doc;
        }

        public void saveDocument(Document doc, OutputStream out) throws Exception {
            // Only the root's local name is written back, so the loaded "hello\n" saves as
            // "hello".
            out.write(doc.getRootElement().getName().localPart.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    void registeredFormatLoadsAndSavesItsDocuments() throws Exception {
        WordFormat format = new WordFormat();
        DocumentFormats.register(format);
        assertSame(format, DocumentFormats.get("word"));
        assertSame(format, DocumentFormats.getBySuffix(new URL("file:/tmp/x.word")));
        // No registered format claims "x.xml", so the lookup returns null.
        assertNull(DocumentFormats.getBySuffix("x.xml"));

        URL url = new URL("file:/tmp/hello.word");
        Document doc = DocumentFormats.loadDocument(
            new ByteArrayInputStream("hello\n".getBytes(StandardCharsets.UTF_8)), url,
            DocumentFormats.getBySuffix("hello.word"));
        // The loading format is stored on the document under "documentFormat", where saveDocument
        // can find it again.
        assertSame(format, DocumentFormats.getDocumentFormatInfo(doc, "documentFormat"));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(DocumentFormats.saveDocument(doc, out));
        assertEquals("hello", out.toString("UTF-8"));

        Document xml = new Document();
        xml.appendChild(new Element(Name.get("p")));
        // A document created directly has no recorded format, so saveDocument returns false.
        assertFalse(DocumentFormats.saveDocument(xml, new ByteArrayOutputStream()));
    }
}
