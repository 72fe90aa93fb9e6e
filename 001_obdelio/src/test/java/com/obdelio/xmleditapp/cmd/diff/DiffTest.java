/*
 * Tests the revision tracking used to compare documents. Diff reports word and attribute changes
 * between documents that share serial numbers, and Revisions stores earlier versions as deltas and
 * rebuilds them. With DiffSupport's load step, writer and indenter installed for the class, saving
 * a DTD-validated document writes serial-number and revisions processing instructions. Loading
 * reads those back without adding default attributes or whitespace inside mixed content.
 */
package com.obdelio.xmleditapp.cmd.diff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xml.load.LoadError;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.save.SaveDocument;
import com.obdelio.xml.save.SaveOptions;
import com.obdelio.xml.validate.DocumentTypeUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

class DiffTest {
    /**
     * Builds a doc element with one p per argument, each holding a single text node; no serial
     * numbers are added.
     */
    private static Document document(String... paragraphs) {
        Document doc = new Document();
        Element root = new Element(Name.get("doc"));
        doc.appendChild(root);
        for (String text : paragraphs) {
            Element p = new Element(Name.get("p"));
            p.appendChild(new Text(text));
            root.appendChild(p);
        }
        return doc;
    }

    @Test
    void changedWordsOfARevisionAreReported() throws Exception {
        Document orig = document("one two three", "kept");
        // Numbers are added before the copy so that both documents carry the same serial numbers,
        // which is what lets Diff pair their elements.
        DiffSupport.addSerialNumbers(orig);
        Document rev = (Document) orig.copy();
        Element p = rev.getRootElement().getChildElement(0);
        ((Text) p.getFirstChild()).setText("one 2 three four");
        p.putAttribute(Name.get("id"), "x");

        List<Change> changes = new ArrayList<Change>();
        new Diff().diff(orig, rev, changes);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Replacing the second word and appending a fourth are reported as a change from " two" to
        // " 2" and an addition of " four", each word with its leading space; line ends are
        // normalized so the expected text holds whatever separator the stream writes.
        Diff.printChanges(new PrintStream(out, true, "UTF-8"), changes, false);

        assertEquals("p:: ATTRIBUTE_ADDED p::\n+++\nid=\"x\"\n+++\n" +
                     "p:: CONTENT_CHANGED p::\n---\n| two|\n---\n+++\n| 2|\n+++\n" +
                     "p:: CONTENT_ADDED p::\n+++\n| four|\n+++\n",
                     out.toString("UTF-8").replace("\r\n", "\n"));

        // Documents which are not revisions of each other cannot be compared.
        Document other = document("one two three", "kept");
        DiffSupport.addSerialNumbers(other);
        // other has the same text but its own serial numbers, so canDiff returns something
        // non-null rather than null.
        assertNotNull(Diff.canDiff(orig, other));
    }

    @Test
    void previousRevisionsAreRebuiltFromTheirDeltas() throws Exception {
        Document doc = document("first version of the text");
        // The bytes of the first version, kept to compare with what revision 1 rebuilds into
        // later.
        byte[] version1 = Revisions.toBytes(doc);

        StringWriter saved1 = new StringWriter();
        new Revisions().save(doc, saved1);
        // The saved instruction is cut down to its data before Revisions.load reads it back.
        Revisions revisions = Revisions.load(data(saved1), doc);

        ((Text) doc.getRootElement().getChildElement(0).getFirstChild())
            .setText("second version of the text");
        StringWriter saved2 = new StringWriter();
        revisions.save(doc, saved2);
        revisions = Revisions.load(data(saved2), doc);

        // After the two saves the current revision is 3, and revision 1 rebuilt from the stored
        // deltas must equal the first version byte for byte.
        assertEquals(3, revisions.getCurrentRevisionNumber());
        assertEquals(new String(version1, StandardCharsets.UTF_8),
                     new String(revisions.getRevision(1, null), StandardCharsets.UTF_8));
    }

    /**
     * Keeps the text between the target name and the closing "?>": for "<?xxe-revisions X?>" it
     * returns " X". It assumes the writer puts nothing after "?>".
     */
    private static String data(StringWriter saved) {
        String s = saved.toString();
        return s.substring("<?xxe-revisions".length(), s.length() - 2);
    }

    // Saved and loaded as the editor does, once DiffSupport has installed its load step, writer
    // and indenter.

    @BeforeAll
    static void installCustomLoadSaveDocument() {
        // These settings are static, so they are installed once before all tests and set back to
        // the standard classes afterwards so that other test classes are unaffected.
        DiffSupport.installCustomLoadSaveDocument();
    }

    @AfterAll
    static void uninstallCustomLoadSaveDocument() {
        // A null class name takes the custom load step out again.
        LoadDocument.setLoadDocumentStepClassName(null);
        SaveDocument.setDocumentWriterClassName("com.obdelio.xml.save.DocumentWriter");
        SaveDocument.setDocumentIndenterClassName("com.obdelio.xml.save.DocumentIndenter");
    }

    private static File notes(File dir) throws Exception {
        // The DTD gives priority a default of normal and title a fixed xml:space of preserve; in
        // the file, only the second note sets priority, to high.
        Files.writeString(new File(dir, "notes.dtd").toPath(),
            "<!ELEMENT notes (note+)>\n<!ELEMENT note (title)>\n" +
            "<!ATTLIST note priority (low|normal|high) 'normal'>\n" +
            "<!ELEMENT title (#PCDATA)>\n" +
            "<!ATTLIST title xml:space (preserve) #FIXED 'preserve'>\n");
        File file = new File(dir, "notes.xml");
        Files.writeString(file.toPath(),
            "<!DOCTYPE notes SYSTEM 'notes.dtd'>\n<notes><note><title>One</title></note>" +
            "<note priority='high'><title>Two</title></note></notes>");
        return file;
    }

    private static Document load(InputSource source) throws Exception {
        List<LoadError> errors = new ArrayList<LoadError>();
        // Any error fails the test with the list in its message; the last list is collected but
        // not checked.
        Document doc = LoadDocument.load(source, null, LoadDocument.getDefaultOptions(), null,
                                         errors, new ArrayList<LoadError>());
        assertTrue(errors.isEmpty(), errors.toString());
        return doc;
    }

    private static Document load(File file) throws Exception {
        return load(new InputSource(file.toURI().toString()));
    }

    private static String save(Document doc, File file) throws Exception {
        SaveOptions options = new SaveOptions();
        options.indent = SaveOptions.INDENT(2); // Only documents having a schema.
        SaveDocument.save(doc, file, options);
        // The written file is read back as text for the substring checks.
        return Files.readString(file.toPath());
    }

    @Test
    void anEditedDocumentIsSavedIndentedWithItsRevisions(@TempDir File dir) throws Exception {
        File file = notes(dir);
        Document doc = load(file);
        DiffSupport.addRevisions(doc);
        Element added = new Element(Name.get("note"));
        added.appendChild(new Element(Name.get("title")));
        doc.getRootElement().appendChild(added);

        String saved = save(doc, file);
        // The serial-number instructions are indented by 2 under notes and by 4 one level deeper,
        // and the revisions instruction starts with revision #1.
        assertTrue(saved.contains("><notes>\n  <?xxe-sn "), saved);
        assertTrue(saved.contains("\n    <?xxe-sn "), saved);
        assertTrue(saved.contains("<?xxe-revisions\n#1 "), saved);
        // The DTD's default values are not written as if they had been typed; they still hold.
        assertFalse(saved.contains("normal") || saved.contains("preserve"), saved);
        assertEquals("preserve", DocumentTypeUtil.getElementAttribute(
            doc.getRootElement().getChildElement(0).getChildElement(0), Name.XML_SPACE, null));

        Document reloaded = load(file);
        assertFalse(reloaded.getRootElement().getChildElement(0).hasAttribute(
            Name.get("priority")));
        // After one save the current number is 2, and the added note keeps its serial number
        // through the save and the load.
        assertEquals(2, DiffSupport.getRevisions(reloaded).getCurrentRevisionNumber());
        assertEquals(DiffSupport.getSerialNumber(added),
            DiffSupport.getSerialNumber(reloaded.getRootElement().getChildElement(2)));
        // The processing instructions are read back, not left in the document.
        assertEquals(3, reloaded.getRootElement().getChildCount());
        assertEquals(new String(Revisions.toBytes(doc), StandardCharsets.UTF_8),
                     new String(Revisions.toBytes(reloaded), StandardCharsets.UTF_8));
    }

    @Test
    void anEarlierRevisionComparedWithTheCurrentOneShowsTheEdits(@TempDir File dir)
        throws Exception {
        File file = notes(dir);
        Document doc = load(file);
        DiffSupport.addRevisions(doc);
        save(doc, file);

        doc = load(file);
        Element root = doc.getRootElement();
        root.getChildElement(1).putAttribute(Name.get("priority"), "low");
        root.appendChild(new Element(Name.get("note")));
        save(doc, file);

        Document current = load(file);
        Revisions revisions = DiffSupport.getRevisions(current);
        assertEquals(3, revisions.getCurrentRevisionNumber());
        InputSource source =
            new InputSource(new ByteArrayInputStream(revisions.getRevision(1, null)));
        source.setSystemId(file.toURI().toString());
        // The system id lets the relative notes.dtd named in the rebuilt revision resolve against
        // the file's folder.
        Document first = load(source);
        assertNull(Diff.canDiff(first, current));

        List<Change> changes = new ArrayList<Change>();
        new Diff().diff(first, current, changes);
        // Two edits give two changes: first the appended note, as a content change on notes with
        // nothing on the original side, then priority going from high to low.
        assertEquals(2, changes.size());
        ContentChange inserted = (ContentChange) changes.get(0);
        assertEquals("notes", inserted.revisedElement.getName().localPart);
        assertNull(inserted.originalFirst);
        assertEquals(current.getRootElement().getChildElement(2),
                     ContentChange.positionToNode(inserted.revisedFirst));
        AttributeChange changed = (AttributeChange) changes.get(1);
        assertEquals("priority", changed.attributeName.localPart);
        assertEquals("high", changed.originalValue);
        assertEquals("low", changed.revisedValue);
    }

    @Test
    void savingWithRevisionsAddsNoSpaceInsideMixedContent(@TempDir File dir) throws Exception {
        Files.writeString(new File(dir, "doc.dtd").toPath(),
            "<!ELEMENT doc (para+)>\n<!ELEMENT para (#PCDATA|xref)*>\n" +
            "<!ELEMENT xref EMPTY>\n<!ATTLIST xref linkend CDATA #REQUIRED>\n");
        File file = new File(dir, "doc.xml");
        String text = "For the details, which are long enough to wrap the line, see ";
        Files.writeString(file.toPath(), "<!DOCTYPE doc SYSTEM 'doc.dtd'>\n<doc><para>" + text +
            "<xref linkend='s2'/>.</para></doc>");
        Document doc = load(file);
        DiffSupport.addRevisions(doc);
        save(doc, file);
        // The second save is of a reloaded document that already carries serial numbers.
        String saved = save(load(file), file);

        // The instruction follows "see " with no added line break. The text therefore reads back
        // exactly, trailing space included, and the para holds only the text, the xref and the
        // final period.
        assertTrue(saved.contains("see <?xxe-sn "), saved);
        Element para = load(file).getRootElement().getChildElement(0);
        assertEquals(text, ((Text) para.getFirstChild()).getText());
        assertEquals(3, para.getChildCount());
    }
}
