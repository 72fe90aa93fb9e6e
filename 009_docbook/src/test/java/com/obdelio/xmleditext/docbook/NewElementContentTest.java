/*
 * Checks that an itemizedlist created by its element type, as the editor would create it, makes
 * the document valid. A temporary article names the RELAX NG compact schema from src/dist through
 * an xml-model processing instruction, so loading it yields a document type. The new list is
 * appended to the root and the whole document is checked before the shape of the list is
 * inspected.
 */
package com.obdelio.xmleditext.docbook;

import static org.junit.jupiter.api.Assertions.*;

import com.obdelio.util.FileUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xml.load.LoadError;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.ElementType;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A new DocBook element, made as the editor makes it, gets the least content that is valid.
 */
class NewElementContentTest
{
    @TempDir
    File dir;

    @Test
    void aNewItemizedlistHasOneItemHoldingOneEmptyBlock() throws Exception
    {
        // Made absolute and turned into a URL so that the processing instruction still resolves
        // when the document is loaded from the temporary directory.
        File schema = new File("src/dist/rng/docbook.rnc").getAbsoluteFile();
        File file = new File(dir, "doc.xml");
        Files.writeString(file.toPath(),
            "<?xml-model href=\"" + FileUtil.fileToURL(schema) + "\""
            + " type=\"application/relax-ng-compact-syntax\"?>"
            + "<article xmlns='http://docbook.org/ns/docbook' version='5.2'>"
            + "<title>T</title><para>P</para></article>");
        ArrayList<LoadError> errors = new ArrayList<LoadError>();
        // Loading must report no errors into the first list; otherwise the document type below
        // could be missing.
        Document doc = LoadDocument.load(FileUtil.fileToURL(file), 0, null, errors,
                                         new ArrayList<LoadError>());
        assertTrue(errors.isEmpty(), errors.toString());
        DocumentType docType = (DocumentType) doc.getProperty(Constants.DOCUMENT_TYPE_PROPERTY);
        Element root = doc.getRootElement();

        Name name = Name.get(Namespace.get("http://docbook.org/ns/docbook"), "itemizedlist");
        // The type comes from the root's element type, so it is the itemizedlist allowed as a
        // child of article.
        ElementType type = docType.getElementType(root).getChildElementType(null, name);
        // The options of the editor: required attributes and child elements, simplest choice.
        Element list = type.createInstance(name, 29);
        root.appendChild(list);

        // Warnings up to SEMANTIC_WARNING are tolerated; anything more severe, compared by enum
        // ordinal, fails with its message.
        for (Diagnostic diagnostic : docType.checkDocument(doc)) {
            assertTrue(diagnostic.getDiagnosticSeverity().ordinal()
                       <= Diagnostic.Severity.SEMANTIC_WARNING.ordinal(),
                       diagnostic.getDiagnosticMessage());
        }
        // One list item; that item holds exactly one element, which itself has no child element.
        assertEquals(1, list.getChildCount());
        Element block = list.getChildElement(0).getChildElement(0);
        assertNull(block.getChildElement(0));
        assertEquals(1, list.getChildElement(0).getChildCount());
    }
}
