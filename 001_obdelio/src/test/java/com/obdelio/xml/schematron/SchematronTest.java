/*
 * Loads a Schematron schema from a temporary file and validates a loaded document with it. The
 * tests check which asserts and reports fire for each phase and context element, and that a syntax
 * error in the schema carries its file and line. SCHEMA's default phase basic runs only the titles
 * pattern, while full runs titles and sizes. messages renders each diagnostic as element name,
 * severity and message.
 */
package com.obdelio.xml.schematron;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.obdelio.xml.validate.ValidationHelper.messages;
import static com.obdelio.xml.validate.ValidationHelper.write;

import com.obdelio.util.FileUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xml.load.LoadError;
import com.obdelio.xml.xpath.EvalException;

import java.io.File;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SchematronTest
{
    @TempDir
    File dir;

    /**
     * ns binds b to urn:b for the rule contexts. max is a schema-wide variable of 3, and n is a
     * per-chapter count of paras, so the report fires for a chapter with four or more paras. The
     * assert text embeds the context element's name, and diagnostic d1 appends a second sentence.
     */
    static final String SCHEMA =
        "<schema xmlns='http://purl.oclc.org/dsdl/schematron' defaultPhase='basic'>\n" +
        "  <ns prefix='b' uri='urn:b'/>\n" +
        "  <let name='max' value='3'/>\n" +
        "  <phase id='basic'><active pattern='titles'/></phase>\n" +
        "  <phase id='full'><active pattern='titles'/><active pattern='sizes'/></phase>\n" +
        "  <pattern id='titles'>\n" +
        "    <rule context='b:book'>\n" +
        "      <assert test='b:title' diagnostics='d1'>A <name/> needs a title.</assert>\n" +
        "    </rule>\n" +
        "  </pattern>\n" +
        "  <pattern id='sizes'>\n" +
        "    <rule context='b:chapter'>\n" +
        "      <let name='n' value='count(b:para)'/>\n" +
        "      <report test='$n &gt; $max'>Chapter <value-of select='@id'/> has" +
        " <value-of select='$n'/> paragraphs.</report>\n" +
        "    </rule>\n" +
        "  </pattern>\n" +
        "  <diagnostics><diagnostic id='d1'>Add one.</diagnostic></diagnostics>\n" +
        "</schema>\n";

    @Test
    void phasesSelectTheAssertsAndReports()
        throws Exception
    {
        SchematronLoader loader = new SchematronLoader();
        Schematron schematron = loader.load(FileUtil.fileToURL(write(dir, "s.sch", SCHEMA)));
        assertEquals(0, loader.getErrors().length);

        // Chapter c1 has four paras, above max, while c2 has none. The book has no title, so its
        // assert fails.
        File file = write(dir, "doc.xml", "<book xmlns='urn:b'><chapter id='c1'>" +
                          "<para/><para/><para/><para/></chapter><chapter id='c2'/></book>");
        Document doc = LoadDocument.load(FileUtil.fileToURL(file), 0, null,
                                         new ArrayList<LoadError>(), new ArrayList<LoadError>());

        // A failed assert is expected as SEMANTIC_ERROR and a true report as SEMANTIC_WARNING.
        String assertion = "book SEMANTIC_ERROR A book needs a title. Add one.\n";
        String report = "chapter SEMANTIC_WARNING Chapter c1 has 4 paragraphs.\n";
        // #DEFAULT resolves to defaultPhase basic, so only the titles pattern runs.
        assertEquals(assertion, messages(schematron.validate(doc, "#DEFAULT", null)));
        assertEquals(assertion + report, messages(schematron.validate(doc, "full", null)));
        // A null phase yields both messages, the same result as full here.
        assertEquals(assertion + report, messages(schematron.validate(doc, (String) null, null)));
        // With the first chapter passed as the third argument, only c1's report remains and the
        // book's assert is not reported.
        assertEquals(report, messages(schematron.validate(doc, "full",
                                      doc.getRootElement().getFirstChildElement())));
        // A phase the schema does not define raises EvalException instead of yielding diagnostics.
        assertThrows(EvalException.class, () -> schematron.validate(doc, "none", null));
    }

    @Test
    void errorsOfTheSchemaAreLocated()
        throws Exception
    {
        SchematronLoader loader = new SchematronLoader();
        // An unclosed predicate in the assert's test makes load return null and record the error.
        assertNull(loader.load(FileUtil.fileToURL(
            write(dir, "bad.sch", SCHEMA.replace("test='b:title'", "test='b:title['")))));
        SchematronError error = loader.getErrors()[0];
        // The broken assert sits on the eighth line of the schema text. The located message joins
        // the file name with that line.
        assertEquals(8, error.lineNumber);
        assertTrue(error.getMessageWithLocation().contains("bad.sch:8:"),
                   error.getMessageWithLocation());
    }
}
