/*
 * Saves loaded documents and checks the markup they produce. Each test parses XML text with load,
 * sets fields on a SaveOptions built by options, and searches the string that save returns.
 * SaveOptions holds plain mutable fields, so a test can change one field between two saves of the
 * same document. options() sets indent -1, and with it the expected strings carry no indentation.
 * The tests cover character and entity references chosen by encoding, CDATA sections chosen by
 * XPath, indentation with line wrapping, and the XML declaration with namespace prefixes.
 */
package com.obdelio.xml.save;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.load.LoadOptions;
import com.obdelio.xml.name.PrefixPreferences;
import com.obdelio.xml.sxpath.XPath;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

class SaveDocumentTest
{
    /**
     * Parses xml with the INCLUSIONS option. The system ID gives the in-memory source a file URL
     * as its location, since a StringReader has none.
     */
    private static Document load(String xml)
        throws Exception
    {
        DocumentLoader loader = new DocumentLoader();
        loader.setOptions(LoadOptions.INCLUSIONS);
        InputSource source = new InputSource(new StringReader(xml));
        source.setSystemId("file:/tmp/test.xml");
        return loader.load(source);
    }

    /**
     * Saves into memory and decodes the bytes one per character, so the returned string shows
     * exactly what was written.
     */
    private static String save(Document doc, SaveOptions options)
        throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SaveDocument.save(doc, out, options);
        // Every encoding used here is ASCII for the markup; ISO-8859-1 reads back all bytes.
        return out.toString("ISO-8859-1");
    }

    /**
     * Returns fresh options on each call, so changes made in one test never reach another.
     */
    private static SaveOptions options()
    {
        SaveOptions options = new SaveOptions();
        options.indent = -1;
        return options;
    }

    /**
     * The internal subset declares eacute as character 233 (é). The body holds é and ü (252) as
     * literal characters, so only é has an entity name in this document.
     */
    private static final String CHARS =
        "<!DOCTYPE doc [\n<!ENTITY eacute \"&#233;\">\n]>\n<doc>\u00E9 \u00FC</doc>";

    @Test
    void charactersAreSavedAsReferencesAsTheOptionsSay()
        throws Exception
    {
        Document doc = load(CHARS);

        SaveOptions options = options();
        // US-ASCII can hold neither é nor ü, so both become references. Under the defaults the
        // test expects, é uses its declared entity and ü, which has no entity, becomes a
        // hexadecimal character reference.
        options.encoding = "US-ASCII";
        assertTrue(save(doc, options).contains("<doc>&eacute; &#xFC;</doc>"));

        // With entity references off, both characters fall back to hexadecimal references, E9 and
        // FC.
        options.saveCharsAsEntityRefs = false;
        assertTrue(save(doc, options).contains("<doc>&#xE9; &#xFC;</doc>"));

        // ISO-8859-1 holds both characters, so only those listed in charsSavedAsEntityRefs are
        // replaced. The list "eacute" covers 233 alone, so ü stays literal.
        options = options();
        options.encoding = "ISO-8859-1";
        options.charsSavedAsEntityRefs = CharRange.parseRanges("eacute");
        String text = save(doc, options);
        // The declaration names the chosen encoding.
        assertTrue(text.startsWith("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>"), text);
        assertTrue(text.contains("<doc>&eacute; \u00FC</doc>"), text);
    }

    @Test
    void charRangesParseNamesNumbersAndRanges()
    {
        // Five space-separated items: the entity name reg (174), a hexadecimal range from 0xAE to
        // 0xB0, the octal number 0256 (174), a range between two entity names (pound 163 to yen
        // 165), and the decimal 65.
        CharRange[] ranges = CharRange.parseRanges("reg 0x00ae:0xB0 0256 pound:yen 65");
        assertEquals(5, ranges.length);
        assertEquals(174, ranges[0].first);
        assertEquals(0xB0, ranges[1].last);
        assertEquals(0256, ranges[2].first);
        assertEquals(163, ranges[3].first);
        assertEquals(165, ranges[3].last);
        // An unknown entity name, or a range whose first value is above its last, makes the whole
        // list invalid and returns null rather than throwing.
        assertNull(CharRange.parseRanges("nosuchentity"));
        assertNull(CharRange.parseRanges("200:100"));
        // An empty list, as the Save preferences hold by default, is valid.
        assertEquals(0, CharRange.parseRanges(" ").length);
    }

    @Test
    void textOfCDATASectionElementsIsSavedAsCDATA()
        throws Exception
    {
        // Both code elements and the p hold escaped text. The second code also contains the
        // sequence ]]>.
        Document doc = load("<doc><code>a &lt; b</code><p>a &lt; b</p>" +
                            "<code>x ]]&gt; y</code></doc>");
        SaveOptions options = options();
        // The path picks the elements whose text is saved as CDATA. The p element does not match,
        // so it keeps the escaped form.
        options.cdataSectionElements =
            new XPath[] {XPath.fromString("code", new PrefixPreferences())};
        String text = save(doc, options);
        // Inside CDATA the < needs no escape.
        assertTrue(text.contains("<code><![CDATA[a < b]]></code><p>a &lt; b</p>"), text);
        // "]]>" cannot be in a CDATA section.
        assertTrue(text.contains("<code>x ]]&gt; y</code>"), text);
    }

    @Test
    void indentAndLineLengthShapeTheMarkup()
        throws Exception
    {
        // The paragraph text runs past forty characters and contains an empty i element among its
        // words.
        Document doc = load("<doc><list><item>one</item></list><p>Some words <i/>which make" +
                            " a paragraph longer than forty characters.</p></doc>");

        SaveOptions options = options();
        // With a 40-character limit, the paragraph breaks at a space, and the continuation starts
        // at the paragraph's own indentation of two spaces. The item, holding only short text,
        // stays on one line. With addOpenLines false, no blank lines appear between elements.
        options.indent = 2;
        options.maxLineLength = 40;
        options.addOpenLines = false;
        // endsWith skips the XML declaration that precedes the root.
        assertTrue(save(doc, options).endsWith(
            "<doc>\n" +
            "  <list>\n" +
            "    <item>one</item>\n" +
            "  </list>\n" +
            "  <p>Some words <i/>which make a paragraph\n" +
            "  longer than forty characters.</p>\n" +
            "</doc>\n"), save(doc, options));

        // Indent 4 doubles each nesting step. A maxLineLength of 0 lets the whole paragraph stay
        // on one line.
        options.indent = 4;
        options.maxLineLength = 0;
        assertTrue(save(doc, options).contains(
            "        <item>one</item>\n" +
            "    </list>\n" +
            "    <p>Some words <i/>which make a paragraph longer than forty characters.</p>"));

        // A negative indent other than -1 indents only documents having a document type.
        options.indent = SaveOptions.INDENT(2);
        // INDENT(2) yields such a negative value. This document was loaded without a DOCTYPE, so
        // the elements stay run together.
        assertTrue(save(doc, options).contains("<doc><list><item>"));
    }

    @Test
    void xmlDeclarationAndPrefixesFollowTheOptions()
        throws Exception
    {
        // The root uses prefix a and declares a default namespace that p inherits.
        Document doc = load("<?xml version=\"1.0\"?><a:doc xmlns:a=\"urn:a\" xmlns=\"urn:d\">" +
                            "<p/></a:doc>");
        SaveOptions options = options();
        // Version and standalone go into the declaration. The prefixes and default namespace of
        // the loaded document are written back as they were.
        options.xmlVersion = "1.1";
        options.standalone = "yes";
        String text = save(doc, options);
        assertTrue(text.startsWith(
            "<?xml version=\"1.1\" encoding=\"UTF-8\" standalone=\"yes\"?>\n" +
            "<a:doc xmlns:a=\"urn:a\" xmlns=\"urn:d\"><p/></a:doc>"), text);

        // With both settings off, p can no longer use the default namespace. It gets the generated
        // prefix ns1, declared on p itself, while a keeps its prefix.
        options.useOriginalPrefixes = false;
        options.useDefaultNamespace = false;
        text = save(doc, options);
        // The prefixes come from the document's prefix map, which has no default namespace then.
        assertTrue(text.contains(
            "<a:doc xmlns:a=\"urn:a\"><ns1:p xmlns:ns1=\"urn:d\"/></a:doc>"), text);
    }
}
