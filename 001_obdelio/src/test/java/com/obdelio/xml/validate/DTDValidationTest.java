/*
 * Writes book.dtd once for the class, then loads documents that refer to it from the same
 * temporary directory, recording line and column on each element. check maps every diagnostic to
 * its element's line, so tests compare sets of failing lines. The tests cover valid and invalid
 * structure, duplicate IDs and dangling IDREFs with and without filtering, a DTD given only as an
 * internal subset, and an insertion query that tries each named child field of an element type at
 * a position.
 */
package com.obdelio.xml.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xml.load.LoadError;
import com.obdelio.xml.load.LoadOptions;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A document with a DOCTYPE is loaded as the program does, validated against its DTD (compiled
 * by the W3C XML Schema engine) and asked what may be inserted.
 */
class DTDValidationTest {
    @TempDir
    static Path dir;

    @BeforeAll
    static void writeDTD() throws Exception {
        // book needs an id, a title and at least one chapter. A chapter starts with a title,
        // followed by para and note elements in any order and number. em is allowed only inside
        // para.
        Files.writeString(dir.resolve("book.dtd"),
            "<!ELEMENT book (title, chapter+)>\n" +
            "<!ATTLIST book id ID #REQUIRED>\n" +
            "<!ELEMENT title (#PCDATA)>\n" +
            "<!ELEMENT chapter (title, (para | note)*)>\n" +
            "<!ATTLIST chapter id ID #IMPLIED ref IDREF #IMPLIED>\n" +
            "<!ELEMENT para (#PCDATA | em)*>\n" +
            "<!ELEMENT em (#PCDATA)>\n" +
            "<!ELEMENT note EMPTY>\n");
    }

    private static Document load(String name, String body) throws Exception {
        Path file = dir.resolve(name);
        // The DOCTYPE names book.dtd relative to the document, so each file must sit in dir.
        // Because of the prepended line, the body starts on the file's second line.
        Files.writeString(file, "<!DOCTYPE book SYSTEM \"book.dtd\">\n" + body);
        ArrayList<LoadError> errors = new ArrayList<LoadError>();
        // LINE_COLUMN records the positions that check reads back.
        Document doc = LoadDocument.load(file.toUri().toURL(), LoadOptions.LINE_COLUMN, null,
                                         errors, new ArrayList<LoadError>());
        // A load error fails the test at once, before any validation runs.
        assertTrue(errors.isEmpty(), errors.toString());
        return doc;
    }

    /** Line of each diagnostic, with its detail ID or its severity. */
    private static TreeMap<Integer, String> check(Document doc, boolean filterDuplicateIDs) {
        // A TreeMap keeps the lines sorted, and two diagnostics on one line keep only the one put
        // last.
        TreeMap<Integer, String> lines = new TreeMap<Integer, String>();
        for (Diagnostic d : DiagnosticUtil.checkDocument(doc, filterDuplicateIDs)) {
            // The property holds an int array whose first entry is the line.
            int line = ((int[]) d.getDiagnosedElement().getProperty(
                Constants.LINE_COLUMN_PROPERTY))[0];
            String id = d.getDiagnosticDetailId();
            // ID problems have a detail ID; any other diagnostic falls back to its severity name.
            lines.put(line, (id != null) ? id : d.getDiagnosticSeverity().toString());
        }
        return lines;
    }

    @Test
    void documentsAreCheckedAgainstTheirDTD() throws Exception {
        Document valid = load("valid.xml",
            "<book id='b'><title>T</title>\n" +
            "<chapter id='c1' ref='b'><title>C</title><para>x<em>y</em></para><note/></chapter>\n" +
            "</book>");
        // An external DTD in the DOCTYPE yields the DTD schema kind.
        DocumentType type = DocumentTypeUtil.getDocumentType(valid);
        assertEquals(SchemaKind.DTD, type.getSchemaKind());
        // A valid document yields an empty array rather than null.
        assertEquals(0, DiagnosticUtil.checkDocument(valid, false).length);

        Document badStructure = load("structure.xml",
            "<book>\n" +                                          // 2: required id missing
            "<title>T</title>\n" +
            "<chapter><title>C</title><em>x</em></chapter>\n" +   // 4: em not allowed here
            "</book>");
        // Two diagnostics are expected: the book element lacks its required id, and the chapter
        // directly holds em.
        assertEquals(new TreeSet<Integer>(java.util.List.of(2, 4)),
                     check(badStructure, false).keySet());

        Document badRefs = load("refs.xml",
            "<book id='b'><title>T</title>\n" +
            "<chapter id='c1'><title>C</title></chapter>\n" +
            "<chapter id='c1'><title>D</title></chapter>\n" +        // 4: duplicate ID
            "<chapter ref='nowhere'><title>E</title></chapter>\n" +  // 5: dangling IDREF
            "</book>");
        TreeMap<Integer, String> lines = check(badRefs, false);
        // Both chapters use c1, and the diagnostic lands on the second one.
        assertEquals("DUPLICATE_ID", lines.get(4));
        assertEquals("BROKEN_IDREF", lines.get(5));
        // Filtering duplicate IDs drops DUPLICATE_ID but keeps the dangling reference.
        assertEquals(java.util.Set.of(5), check(badRefs, true).keySet());
    }

    @Test
    void theInternalSubsetIsCheckedToo() throws Exception {
        Path file = dir.resolve("internal.xml");
        // The declarations come only from the internal subset, and the undeclared q is still
        // diagnosed on its own line.
        Files.writeString(file, "<!DOCTYPE doc [<!ELEMENT doc (p)*> <!ELEMENT p (#PCDATA)>]>\n" +
                          "<doc><p/>\n<q/></doc>");                   // 3: q is not declared
        Document doc = LoadDocument.load(file.toUri().toURL(), LoadOptions.LINE_COLUMN, null,
                                         new ArrayList<LoadError>(), new ArrayList<LoadError>());
        assertEquals(java.util.Set.of(3), check(doc, false).keySet());
    }

    @Test
    void modelTellsWhatMayBeInserted() throws Exception {
        // The chapter holds a title and an empty para. The test asks which named child fields
        // could be inserted after the title and which before it.
        Document doc = load("insert.xml",
            "<book id='b'><title>T</title><chapter><title>C</title><para/></chapter></book>");
        // Child element 1 is the chapter, since the title comes first.
        Element chapter = doc.getRootElement().getChildElement(1);
        ElementType type = DocumentTypeUtil.getElementType(chapter);

        TreeSet<String> afterTitle = new TreeSet<String>();
        TreeSet<String> beforeTitle = new TreeSet<String>();
        for (Field field : type.getChildElementFields()) {
            // A field with no name cannot become an element, so it is skipped.
            if (field.getFieldName() == null) {
                continue;
            }
            if (canInsert(type, chapter, field, 1)) {
                afterTitle.add(field.getFieldName().localPart);
            }
            if (canInsert(type, chapter, field, 0)) {
                beforeTitle.add(field.getFieldName().localPart);
            }
        }
        // After the title, para or note fits (title, (para | note)*), while a second title does
        // not. Before the title nothing fits, because title must come first.
        assertEquals(new TreeSet<String>(java.util.List.of("note", "para")), afterTitle);
        assertEquals(new TreeSet<String>(), beforeTitle);
    }

    private static boolean canInsert(ElementType type, Element parent, Field field, int index) {
        // Inserts a new empty element named by the field into a copy of the children, so parent is
        // left as it was. The type is then asked whether the resulting child list is valid.
        ArrayList<Node> children = new ArrayList<Node>(java.util.List.of(parent.getChildren()));
        children.add(index, new Element(field.getFieldName()));
        Node[] nodes = children.toArray(new Node[children.size()]);
        return type.getElementStructure(new Attribute[0], 0, nodes, nodes.length, false,
                                        new Structure());
    }
}
