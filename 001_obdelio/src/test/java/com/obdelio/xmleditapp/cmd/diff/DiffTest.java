package com.obdelio.xmleditapp.cmd.diff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DiffTest {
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
        DiffSupport.addSerialNumbers(orig);
        Document rev = (Document) orig.copy();
        Element p = rev.getRootElement().getChildElement(0);
        ((Text) p.getFirstChild()).setText("one 2 three four");
        p.putAttribute(Name.get("id"), "x");

        List<Change> changes = new ArrayList<Change>();
        new Diff().diff(orig, rev, changes);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Diff.printChanges(new PrintStream(out, true, "UTF-8"), changes, false);

        assertEquals("p:: ATTRIBUTE_ADDED p::\n+++\nid=\"x\"\n+++\n" +
                     "p:: CONTENT_CHANGED p::\n---\n| two|\n---\n+++\n| 2|\n+++\n" +
                     "p:: CONTENT_ADDED p::\n+++\n| four|\n+++\n",
                     out.toString("UTF-8").replace("\r\n", "\n"));

        // Documents which are not revisions of each other cannot be compared.
        Document other = document("one two three", "kept");
        DiffSupport.addSerialNumbers(other);
        assertNotNull(Diff.canDiff(orig, other));
    }

    @Test
    void previousRevisionsAreRebuiltFromTheirDeltas() throws Exception {
        Document doc = document("first version of the text");
        byte[] version1 = Revisions.toBytes(doc);

        StringWriter saved1 = new StringWriter();
        new Revisions().save(doc, saved1);
        Revisions revisions = Revisions.load(data(saved1), doc);

        ((Text) doc.getRootElement().getChildElement(0).getFirstChild())
            .setText("second version of the text");
        StringWriter saved2 = new StringWriter();
        revisions.save(doc, saved2);
        revisions = Revisions.load(data(saved2), doc);

        assertEquals(3, revisions.getCurrentRevisionNumber());
        assertEquals(new String(version1, StandardCharsets.UTF_8),
                     new String(revisions.getRevision(1, null), StandardCharsets.UTF_8));
    }

    private static String data(StringWriter saved) {
        String s = saved.toString();
        return s.substring("<?xxe-revisions".length(), s.length() - 2);
    }
}
