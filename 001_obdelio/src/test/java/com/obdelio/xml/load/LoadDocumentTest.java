/*
 * Loads files written to a temporary directory through LoadDocument and DocumentLoader, then
 * checks the resulting tree and saved output. Entity references and XIncludes are expanded but
 * kept as inclusions, so saving can either write the references back or flatten them with
 * xml:base. Other tests check that include loops and missing resources are handled, that parse
 * errors carry their position, that schema references are detected, and that ignorable white space
 * is normalized. Each test writes its inputs with write, loads them and then inspects the tree or
 * the saved text.
 */
package com.obdelio.xml.load;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obdelio.util.FileUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.save.SaveDocument;
import com.obdelio.xml.save.SaveOptions;
import com.obdelio.xml.xinclude.XInclude;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.SAXParseException;

class LoadDocumentTest
{
    /**
     * JUnit provides a fresh directory for each test, and the relative hrefs and SYSTEM
     * identifiers in the inputs resolve against it.
     */
    @TempDir
    File dir;

    /**
     * Writes UTF-8, matching the encoding DOC declares, and returns the file so that its URL can
     * be passed to the loader.
     */
    private File write(String name, String text)
        throws Exception
    {
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    /**
     * Serves as both input and expected output: the save test compares the saved text with this
     * string exactly, so every newline and quote here matters.
     */
    private static final String DOC =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
        "<!DOCTYPE doc [\n" +
        "<!ENTITY reg \"&#174;\">\n" +
        "<!ENTITY chap SYSTEM \"chap.ent\">\n" +
        "]>\n" +
        "<?app setting?>\n" +
        "<doc xmlns:xi=\"http://www.w3.org/2001/XInclude\">\n" +
        "<!-- a comment -->\n" +
        "<p>A&reg;B &amp; &lt;C&gt;</p>\n" +
        "&chap;\n" +
        "<xi:include href=\"part.xml\"/>\n" +
        "</doc>\n";

    @Test
    void loadAndSaveKeepsEntitiesIncludesCommentsAndPIs()
        throws Exception
    {
        // These hold the content of the external entity and of the XInclude that DOC refers to by
        // relative name.
        write("chap.ent", "<chap>Chapter</chap>");
        write("part.xml", "<part id=\"p1\">Part</part>");
        File docFile = write("doc.xml", DOC);

        ArrayList<LoadError> errors = new ArrayList<LoadError>();
        ArrayList<LoadError> warnings = new ArrayList<LoadError>();
        // LoadOptions.INCLUSIONS makes the loader expand entity references and XIncludes; problems
        // are added to the errors and warnings lists.
        Document doc = LoadDocument.load(FileUtil.fileToURL(docFile), LoadOptions.INCLUSIONS,
                                         null, errors, warnings);
        assertTrue(errors.isEmpty(), errors.toString());

        // The entity and the XInclude were expanded in the tree...
        Element root = doc.getRootElement();
        // Only elements are counted, so p is index 0, the element expanded from &chap; is 1 and
        // the included part is 2.
        Element chap = root.getChildElement(1);
        assertEquals("Chapter", chap.getText());
        assertTrue(chap.getInclusion() instanceof EntityRef);
        Element part = root.getChildElement(2);
        assertEquals("Part", part.getText());
        assertTrue(part.getInclusion() instanceof XInclude);
        // Included nodes are read-only, not the including document.
        assertTrue(part.getFirstChild().isReadOnly());
        assertTrue(root.isEditable());
        // In p the first child is the text "A", and the next sibling is the text node expanded
        // from &reg;, which keeps its EntityRef inclusion.
        Node reg = root.getChildElement(0).getFirstChild().getNextSibling();
        assertEquals("\u00AE", ((com.obdelio.xml.doc.Text) reg).getText());
        assertTrue(reg.getInclusion() instanceof EntityRef);

        // ...and saving writes the references back.
        SaveOptions options = new SaveOptions();
        // With indent set to -1 the saved text equals DOC exactly, so the saver adds no layout of
        // its own here.
        options.indent = -1;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SaveDocument.save(doc, out, options);
        assertEquals(DOC, out.toString("UTF-8"));

        // Flattened, the included nodes are written, with their xml:base.
        options.preserveInclusions = false;
        com.obdelio.xml.save.DocumentWriter.addXMLBase(doc, false);
        out.reset();
        SaveDocument.save(doc, out, options);
        String flat = out.toString("UTF-8");
        assertTrue(flat.contains("<chap>Chapter</chap>"), flat);
        assertTrue(flat.contains("<part id=\"p1\" xml:base=\"part.xml\">Part</part>"), flat);
    }

    @Test
    void savedInternalSubsetKeepsEscapedAttributeDefaultWellFormed()
        throws Exception
    {
        // The attribute default contains escaped markup characters, which must stay escaped when
        // the internal subset is saved.
        Document doc = new DocumentLoader().load(write("dtd.xml",
            "<!DOCTYPE r [\n<!ATTLIST r a CDATA \"x &amp; y &lt; z\">\n]>\n<r/>\n"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SaveDocument.save(doc, out, new SaveOptions());

        // Reloading the saved text proves that it is well formed; the default comes back written
        // with numeric character references.
        Document saved = new DocumentLoader().load(write("saved.xml", out.toString("UTF-8")));
        assertEquals("\n<!ATTLIST r a CDATA \"x &#38; y &#60; z\">\n",
                     saved.getDocumentTypeDeclaration().getInternalSubset());
    }

    @Test
    void includeLoopIsAnErrorNotAnEndlessLoad()
        throws Exception
    {
        // Each file includes the other, so expanding them would never end.
        File a = write("a.xml",
            "<a xmlns:xi=\"http://www.w3.org/2001/XInclude\"><xi:include href=\"b.xml\"/></a>");
        write("b.xml",
            "<b xmlns:xi=\"http://www.w3.org/2001/XInclude\"><xi:include href=\"a.xml\"/></b>");

        ArrayList<LoadError> errors = new ArrayList<LoadError>();
        Document doc = LoadDocument.load(FileUtil.fileToURL(a), LoadOptions.INCLUSIONS, null,
                                         errors, new ArrayList<LoadError>());
        assertNotNull(doc);
        // The cycle produces exactly one INCLUSION error, and a document is still returned.
        assertEquals(1, errors.size());
        assertEquals(LoadError.Type.INCLUSION, errors.get(0).getErrorType());
    }

    @Test
    void xincludeFallbackReplacesMissingResource()
        throws Exception
    {
        // none.xml does not exist, so the fallback's alt element takes the include's place and no
        // error is recorded.
        File a = write("a.xml",
            "<a xmlns:xi=\"http://www.w3.org/2001/XInclude\"><xi:include href=\"none.xml\">" +
            "<xi:fallback><alt/></xi:fallback></xi:include></a>");

        ArrayList<LoadError> errors = new ArrayList<LoadError>();
        Document doc = LoadDocument.load(FileUtil.fileToURL(a), LoadOptions.INCLUSIONS, null,
                                         errors, new ArrayList<LoadError>());
        assertTrue(errors.isEmpty(), errors.toString());
        Node alt = doc.getRootElement().getFirstChild();
        assertEquals("alt", ((Element) alt).getLocalName());
    }

    @Test
    void malformedDocumentGivesErrorWithLineAndColumn()
        throws Exception
    {
        File bad = write("bad.xml", "<doc>\n  <p>text</q>\n</doc>\n");

        // A malformed document is thrown as a SAXParseException, which is then wrapped in
        // LoadErrorImpl to read its position.
        SAXParseException e = assertThrows(SAXParseException.class, () ->
            LoadDocument.load(FileUtil.fileToURL(bad), LoadDocument.getDefaultOptions(), null,
                              new ArrayList<LoadError>(), new ArrayList<LoadError>()));
        LoadError error = new LoadErrorImpl(LoadError.Type.XML, e);
        assertEquals(2, error.getErrorLineNumber());
        assertEquals(12, error.getErrorColumnNumber());
        // format prefixes the message with the file name, line and column, separated by colons.
        assertTrue(LoadErrorImpl.format(error, false).contains("bad.xml:2:12: "),
                   LoadErrorImpl.format(error, false));
    }

    @Test
    void schemaLocationAndXMLModelAreDetected()
        throws Exception
    {
        DocumentLoader loader = new DocumentLoader();
        Document doc = loader.load(write("s.xml",
            "<doc xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"" +
            " xsi:noNamespaceSchemaLocation=\"doc.xsd\"/>"));
        // The xsi:noNamespaceSchemaLocation attribute selects W3C XML Schema, and its relative
        // value resolves against the document's directory.
        DocumentTypeSpec spec =
            new DocumentTypeDetectorImpl().detectDocumentType(doc.getRootElement(), null);
        assertEquals(com.obdelio.xml.validate.SchemaKind.WXS,
                     spec.mainDocumentTypeSpec.schemaKind);
        assertTrue(spec.mainDocumentTypeSpec.schemaLocations[0].url.toString()
                   .endsWith("/doc.xsd"));

        // An xml-model instruction whose type is the compact-syntax media type gives RNG with
        // compactSyntax set.
        doc = loader.load(write("m.xml",
            "<?xml-model href=\"doc.rnc\" type=\"application/relax-ng-compact-syntax\"?><doc/>"));
        spec = new DocumentTypeDetectorImpl().detectDocumentType(doc.getRootElement(), null);
        assertEquals(com.obdelio.xml.validate.SchemaKind.RNG,
                     spec.mainDocumentTypeSpec.schemaKind);
        assertTrue(spec.mainDocumentTypeSpec.compactSyntax);
    }

    @Test
    void ignorableSpaceIsRemovedInElementContentAndCollapsedInMixedContent()
        throws Exception
    {
        DocumentLoader loader = new DocumentLoader();
        File file = write("w.xml",
            "<doc>\n  <p>a\n    <b>b</b>  c</p>\n  <pre xml:space=\"preserve\">\n  <b/>\n</pre>\n</doc>");
        Document doc = loader.load(file);
        // The normalizer is run by hand on a document loaded without any schema.
        new SpaceNormalizer(null).processSpace(doc.getRootElement());

        Element root = doc.getRootElement();
        // The indentation text between and around p and pre is removed, leaving only the two
        // elements.
        assertEquals(2, root.getChildCount());
        // The line break and indentation of a wrapped line read as the space they stand for.
        Element p = root.getChildElement(0);
        assertEquals("a ", ((Text) p.getFirstChild()).getText());
        assertEquals(" c", ((Text) p.getLastChild()).getText());
        // Inside pre, xml:space="preserve" keeps the leading newline and spaces untouched.
        assertEquals("\n  ", ((Text) root.getChildElement(1).getFirstChild()).getText());

        // Loaded without a schema, the document gets an AutoDocumentType, which guesses alike.
        doc = LoadDocument.load(FileUtil.fileToURL(file), LoadDocument.getDefaultOptions(), null,
                                new ArrayList<LoadError>(), new ArrayList<LoadError>());
        // The default load normalizes the same way, leaving the two elements.
        assertEquals(2, doc.getRootElement().getChildCount());
    }
}
