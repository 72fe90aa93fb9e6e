package com.obdelio.xmleditext.paste_from_word.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.obdelio.util.SimpleConsole;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.xpath.XPathUtil;

import org.junit.jupiter.api.Test;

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
        assertEquals("Hello bold it", XPathUtil.evalAsString("normalize-space(.)", doc));
    }

    @Test
    void msWordParserRejectsOtherHTML()
    {
        Engine engine = new Engine(true);
        engine.setScriptURL(null);

        assertThrows(UnknownFileFormatException.class,
                     () -> engine.process("<html><body><p>x</p></body></html>",
                                          null, null, null));
    }

    @Test
    void wordListRulesAreKeptApartFromRules()
    {
        Styles styles = new Styles();
        styles.parse("p.MsoNormal { margin: 0 }\n" +
                     "@list l0 { mso-list-id: 42 }\n" +
                     "@list l0:level1 lfo2 { mso-level-start-at: 3; mso-level-tab-stop: none }",
                     null, SimpleConsole.INSTANCE);

        assertEquals(1, styles.getSelectors().length);
        assertNotNull(styles.getListBlockProperties("l0", null, null));
        assertEquals(2, styles.getListBlockProperties("l0", "level1", "lfo2").length);
        assertNull(styles.getListBlockProperties("l0", "level1", null));
    }
}
