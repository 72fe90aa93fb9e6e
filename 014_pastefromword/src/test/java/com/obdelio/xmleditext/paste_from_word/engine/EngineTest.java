/*
 * Tests the paste-from-word Engine and the Styles parser. The constructor flag selects the MS Word
 * parser (true) or the parser for other HTML (false). The first two tests set the script URL to
 * null and check only the parsed document or the rejection. Other tests run the shipped XED
 * scripts from src/dist with parameters set through setParameter before process. These cover image
 * downloading, with file name clashes, and Word list paragraphs becoming nested lists. Two tests
 * call Styles.parse directly to check how @list rules and class selectors are handled.
 */
package com.obdelio.xmleditext.paste_from_word.engine;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obdelio.util.SimpleConsole;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.xpath.XPathUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EngineTest
{
    @Test
    void otherHTMLIsParsedAsXHTML() throws Exception
    {
        Engine engine = new Engine(false);
        engine.setScriptURL(null);

        Document doc = engine.process(
            "<html><body><p>Hello <b>bold</b> <i>it</i></p></body></html>",
            null, null, null);

        assertEquals(Name.get(Namespace.XHTML, "html"), doc.getRootElement().getName());
        // The space between </b> and <i> is a whitespace-only text node; it survives only because
        // OtherHTMLParser keeps such text. Without it the result would read "Hello boldit".
        assertEquals("Hello bold it", XPathUtil.evalAsString("normalize-space(.)", doc));
    }

    @Test
    void msWordParserRejectsOtherHTML()
    {
        Engine engine = new Engine(true);
        engine.setScriptURL(null);

        // This HTML has no Word marker, so the MS Word engine refuses it by throwing from process.
        assertThrows(UnknownFileFormatException.class,
                     () -> engine.process("<html><body><p>x</p></body></html>",
                                          null, null, null));
    }

    @Test
    void wordHTMLWithSingleQuotedMsoStylesIsDetected()
    {
        // Detection must work when the style attribute is single-quoted and the class value is not
        // quoted at all.
        assertTrue(Engine.isHTMLFromMSWord(
            "<html><body><p class=MsoNormal style='mso-margin-top-alt:auto'>x</p></body></html>"));
    }

    @Test
    void downloadedImagesSharingAFileNameGetTwoFiles(@TempDir Path dir) throws Exception
    {
        StringBuilder html = new StringBuilder("<html><body><p>");
        for (int i = 0; i < 2; ++i) {
            Path image = Files.createDirectories(dir.resolve("site" + i)).resolve("pic.png");
            // Files.write returns the path it wrote, and its file URI becomes the img src. Both
            // images are named pic.png but lie in different directories and hold different bytes
            // (0 and 1).
            html.append("<img src=\"" + Files.write(image, new byte[] { (byte) i }).toUri() + "\">");
        }

        Engine engine = new Engine(false);
        engine.setScriptURL(new File("src/dist/xed/main-other.xed").toURI().toURL());
        engine.setParameter("normalize.resource-dir", dir.resolve("res").toString());
        engine.setParameter("normalize.download-img", "true");
        Document doc = engine.process(html + "</p></body></html>", null, null, null);

        // The file contents tell the copies apart: the first image keeps pic.png, and the second,
        // whose name clashes, is saved as pic_1.png.
        assertArrayEquals(new byte[] { 0 }, Files.readAllBytes(dir.resolve("res/pic.png")));
        assertArrayEquals(new byte[] { 1 }, Files.readAllBytes(dir.resolve("res/pic_1.png")));
        // The second img's src must be rewritten to point at the renamed copy, not at the original
        // file.
        assertTrue(XPathUtil.evalAsString("//*[local-name()='img'][2]/@src", doc)
                   .endsWith("/res/pic_1.png"));
    }

    @Test
    void wordListRulesAreKeptApartFromRules()
    {
        Styles styles = new Styles();
        styles.parse("p.MsoNormal { margin: 0 }\n" +
                     "@list l0 { mso-list-id: 42 }\n" +
                     "@list l0:level1 lfo2 { mso-level-start-at: 3; mso-level-tab-stop: none }",
                     null, SimpleConsole.INSTANCE);

        // Only p.MsoNormal yields a selector; the two @list rules must not appear among the
        // ordinary selectors.
        assertEquals(1, styles.getSelectors().length);
        assertNotNull(styles.getListBlockProperties("l0", null, null));
        // The lookup with list, level and lfo finds the "l0:level1 lfo2" rule and its two
        // properties. Asking for level1 without lfo2 finds nothing, because no rule is written for
        // level1 alone.
        assertEquals(2, styles.getListBlockProperties("l0", "level1", "lfo2").length);
        assertNull(styles.getListBlockProperties("l0", "level1", null));
    }

    @Test
    void classSelectorMatchesAClassListedAfterALongerOne()
    {
        Styles styles = new Styles();
        styles.parse("p.Code { color: red }", null, SimpleConsole.INSTANCE);
        Element p = new Element(Name.get(Namespace.XHTML, "p"));
        // The class attribute lists "MyCode" before "Code". p.Code must still match on the second
        // whitespace-separated class, even though the first one ends with the same letters.
        p.putAttribute(Constants.STYLE_CLASS_ATTR, "MyCode Code");

        assertTrue(styles.getSelectors()[0].matches(p));
    }

    /**
     * Builds one list paragraph the way Word writes it: a list style class, a negative text-indent
     * and the mso-list value. It also writes the mark inside a supportLists conditional with an
     * mso-list:Ignore span and non-breaking-space padding, followed by the item text and an empty
     * o:p.
     */
    private static String item(String style, String list, String mark, String text)
    {
        return "<p class=" + style + " style='text-indent:-18.0pt;mso-list:" + list + "'>" +
            "<![if !supportLists]><span><span style='mso-list:Ignore'>" + mark +
            "<span style='font:7.0pt \"Times New Roman\"'>&nbsp;&nbsp;&nbsp; </span></span>" +
            "</span><![endif]>" + text + "<o:p></o:p></p>\n";
    }

    @Test
    void wordListParagraphsBecomeNestedLists() throws Exception
    {
        // The items use list l0 at levels 1, 2, 1 and then l1 at level 1 twice. The level-2 item
        // must nest inside Apple's li, and the change from l0 to l1 at the same level must start a
        // separate list.
        String body =
            "<body><div class=WordSection1>\n<p class=MsoNormal>Before.</p>\n" +
            item("MsoListParagraphCxSpFirst", "l0 level1 lfo1", "&#183;", "Apple") +
            item("MsoListParagraphCxSpMiddle", "l0 level2 lfo1", "o", "Green <b>apple</b>") +
            item("MsoListParagraphCxSpLast", "l0 level1 lfo1", "&#183;", "Pear") +
            item("MsoListParagraphCxSpFirst", "l1 level1 lfo2", "1.", "First") +
            item("MsoListParagraphCxSpLast", "l1 level1 lfo2", "2.", "Second") +
            "<p class=MsoNormal>After.</p>\n</div></body></html>\n";
        String head =
            "<html xmlns:o=\"urn:schemas-microsoft-com:office:office\"" +
            " xmlns=\"http://www.w3.org/TR/REC-html40\">\n" +
            "<head><meta name=Generator content=\"Microsoft Word 15\">\n";
        // These styles mark both levels of l0 as bullets. l1 has no number format, so its items
        // are not bullets and become an ol.
        String styles =
            "<style><!-- @list l0:level1 {mso-level-number-format:bullet;}\n" +
            "@list l0:level2 {mso-level-number-format:bullet;} --></style>";
        // Without the styles, the second run must reach the same result from the marks alone.
        // EditLists treats letters or digits ending in "." or ")" as ordered, so "1." and "2."
        // give ol, while "o" does not match and gives ul.
        String expected =
            "<p>Before.</p><ul><li>Apple<ul><li>Green <b>apple</b></li></ul></li><li>Pear</li>" +
            "</ul><ol><li>First</li><li>Second</li></ol><p>After.</p>";

        // With the list styles of the document, then with none: the marks tell the kind of list.
        for (String html : new String[] { head + styles + "</head>" + body,
                                          head + "</head>" + body }) {
            Engine engine = new Engine(true);
            engine.setScriptURL(new File("src/dist/xed/main.xed").toURI().toURL());
            engine.setParameter("do.before-save", "");
            Document doc = engine.process(html, null, null, null);

            String xml = com.obdelio.xml.save.SaveDocument.toString(doc.getRootElement(), -1);
            // Removes every attribute, prefixed or not, including namespace declarations, so that
            // only elements and text are compared.
            xml = xml.replaceAll(" [a-z]+:[a-z-]+=\"[^\"]*\"| [a-z]+=\"[^\"]*\"", "");
            // Compares only what lies inside body; 6 is the length of "<body>".
            assertEquals(expected, xml.substring(xml.indexOf("<body>") + 6, xml.indexOf("</body>")));
        }
    }
}
