/*
 * Validates documents against one book schema written in both RELAX NG syntaxes, found through an
 * xml-model processing instruction, and checks the diagnostics for valid and invalid instances. It
 * then queries the ElementType the schema attaches to an element, covering attribute fields, child
 * order checks, child types and new instances, and finally checks that broken schemas are
 * reported. RNG and RNC are shared with DocumentationGeneratorTest.
 */
package com.obdelio.xml.rng.validate;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.obdelio.xml.validate.ValidationHelper.messages;
import static com.obdelio.xml.validate.ValidationHelper.write;

import com.obdelio.util.FileUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xml.load.LoadError;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xml.validate.DiagnosticUtil;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.Field;
import com.obdelio.xml.validate.Item;
import com.obdelio.xml.validate.SchemaKind;
import com.obdelio.xml.validate.Structure;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RNGSchemaTest
{
    @TempDir
    File dir;

    /**
     * book needs an ID attribute, an optional lang of en or fr with default en, a title, and one
     * or more chapters; chapter has an optional IDREF see and a pages element holding a positive
     * integer.
     */
    static final String RNG =
        "<grammar xmlns='http://relaxng.org/ns/structure/1.0'\n" +
        " xmlns:a='http://relaxng.org/ns/compatibility/annotations/1.0'\n" +
        " datatypeLibrary='http://www.w3.org/2001/XMLSchema-datatypes'>\n" +
        "<start><element name='book'>\n" +
        "  <attribute name='id'><data type='ID'/></attribute>\n" +
        "  <optional><attribute name='lang' a:defaultValue='en'>\n" +
        "    <choice><value>en</value><value>fr</value></choice></attribute></optional>\n" +
        "  <element name='title'><text/></element>\n" +
        "  <oneOrMore><ref name='chapter'/></oneOrMore>\n" +
        "</element></start>\n" +
        "<define name='chapter'><element name='chapter'>\n" +
        "  <optional><attribute name='see'><data type='IDREF'/></attribute></optional>\n" +
        "  <element name='pages'><data type='positiveInteger'/></element>\n" +
        "</element></define>\n" +
        "</grammar>";

    /**
     * The same grammar as RNG; the ## line is a documentation comment that the generator test
     * expects to see on the chapter page.
     */
    static final String RNC =
        "# The same schema in compact syntax.\n" +
        "namespace a = \"http://relaxng.org/ns/compatibility/annotations/1.0\"\n" +
        "start = element book {\n" +
        "  attribute id { xsd:ID },\n" +
        "  [ a:defaultValue = \"en\" ] attribute lang { \"en\" | \"fr\" }?,\n" +
        "  element title { text }, chapter+ }\n" +
        "## A chapter.\n" +
        "chapter = element chapter { attribute see { xsd:IDREF }?,\n" +
        "  element pages { xsd:positiveInteger } }\n";

    /**
     * Puts an xml-model instruction naming the schema before the body, loads the result, and fails
     * at once on any load error.
     */
    Document load(String model, String body)
        throws Exception
    {
        File file = write(dir, "doc.xml", "<?xml-model href='" + model + "'?>\n" + body);
        List<LoadError> errors = new ArrayList<LoadError>();
        Document doc = LoadDocument.load(FileUtil.fileToURL(file), 0, null, errors,
                                         new ArrayList<LoadError>());
        assertTrue(errors.isEmpty(), errors.toString());
        return doc;
    }

    @Test
    void validAndInvalidDocumentsInBothSyntaxes()
        throws Exception
    {
        write(dir, "book.rng", RNG);
        write(dir, "book.rnc", RNC);
        // The comments of an included schema too are kept.
        write(dir, "main.rnc", "include \"book.rnc\"\n");
        for (String model : new String[] {"book.rng", "main.rnc"}) {
            Document valid = load(model,
                "<book id='b1' lang='fr'><title>T</title>\n" +
                "  <chapter see='b1'><pages> 3 </pages></chapter></book>");
            assertEquals(SchemaKind.RNG,
                         DocumentTypeUtil.getDocumentType(valid).getSchemaKind());
            assertEquals("", messages(DiagnosticUtil.checkDocument(valid, false)), model);

            // lang de is not in the choice, book lacks its title, chapter holds an unexpected
            // title, pages is not a number, and see names no ID.
            Document invalid = load(model,
                "<book id='b1' lang='de'><chapter see='nowhere'><pages>x</pages>" +
                "<title/></chapter></book>");
            String messages = messages(DiagnosticUtil.checkDocument(invalid, false));
            assertTrue(messages.contains("book INVALID_DATA Attribute \"lang\""), messages);
            assertTrue(messages.contains("book INVALID_STRUCTURE Content is incomplete"),
                       messages);
            assertTrue(messages.contains("chapter INVALID_STRUCTURE Element \"title\""),
                       messages);
            assertTrue(messages.contains("pages INVALID_DATA"), messages);
            assertTrue(messages.contains("chapter INVALID_REFERENCE"), messages);
        }
    }

    @Test
    void answersTheEditorAboutElementsAndAttributes()
        throws Exception
    {
        write(dir, "book.rnc", RNC);
        Document doc = load("book.rnc",
            "<book id='b1'><title>T</title><chapter><pages>1</pages></chapter></book>");
        Element book = doc.getRootElement();
        ElementType type = DocumentTypeUtil.getElementType(book);

        Field[] attributes = type.getAttributeFields();
        // The two fields are id then lang, in schema order, and only id is required.
        assertEquals(2, attributes.length);
        assertTrue(type.isRequiredAttribute(attributes[0]));
        assertFalse(type.isRequiredAttribute(attributes[1]));
        // lang is absent from the document, yet the default from a:defaultValue is returned.
        assertEquals("en", DocumentTypeUtil.getElementAttribute(book, Name.get("lang"), null));
        assertEquals(2, type.getAttributeType(attributes[1], Name.get("lang"))
                         .getAttributeDataType().getEnumeratedValues().length);

        // The child element fields, their order checked as the editor inserts elements.
        Structure structure = new Structure();
        assertTrue(type.getStructure(book, false, structure));
        Field title = (Field) structure.childNodeItems[0];
        Field chapter = (Field) structure.childNodeItems[1];
        // The count arguments say how many entries of each array are present: title then two
        // chapters fits, a reversed order fails, and with no attributes present the required id is
        // missing.
        assertTrue(type.checkStructure(attributes, 1, new Item[] {title, chapter, chapter}, 3));
        assertFalse(type.checkStructure(attributes, 1, new Item[] {chapter, title}, 2));
        assertFalse(type.checkStructure(attributes, 0, new Item[] {title, chapter}, 2));

        ElementType chapterType = type.getChildElementType(chapter, Name.get("chapter"));
        // The child type is the same instance the loader attached to the chapter element.
        assertTrue(chapterType == DocumentTypeUtil.getElementType(book.getChildElement(1)));
        // The new book gets a non-empty id and its required title and chapter, and the chapter
        // already holds pages.
        Element created = type.createInstance(Name.get("book"), 0x1f);
        assertFalse(created.getAttribute(Name.get("id")).isEmpty());
        assertEquals(2, created.getChildElementCount());
        assertEquals("pages",
                     created.getChildElement(1).getFirstChildElement().getLocalName());
    }

    @Test
    void schemaErrorsAreReported()
        throws Exception
    {
        File file = write(dir, "bad.rnc", "start = element a { b }\n");
        RNGSchemaLoader loader = new RNGSchemaLoader();
        assertNull(loader.load(FileUtil.fileToURL(file), true, null));
        assertEquals(1, loader.getLoadErrors()[0].getErrorLineNumber());

        file = write(dir, "bad.rng",
            "<element name='a' xmlns='http://relaxng.org/ns/structure/1.0'>" +
            "<bogus/><empty/></element>");
        List<LoadError> errors = new ArrayList<LoadError>();
        Document doc = LoadDocument.load(FileUtil.fileToURL(file), 0, null, errors,
                                         new ArrayList<LoadError>());
        // The RNG document is checked as an instance of the schema for RELAX NG itself; bogus is
        // reported by its brace-form name, and a correct schema gives no diagnostics.
        String messages = messages(
            RNGSchemaForRNGSchema.getInstance().checkDocument(doc.getRootElement()));
        assertTrue(messages.contains("Element \"{http://relaxng.org/ns/structure/1.0}bogus\""),
                   messages);
        assertArrayEquals(new Diagnostic[0],
            RNGSchemaForRNGSchema.getInstance().checkDocument(
                LoadDocument.load(FileUtil.fileToURL(write(dir, "ok.rng", RNG)), 0, null, errors,
                                  new ArrayList<LoadError>()).getRootElement()));
    }
}
