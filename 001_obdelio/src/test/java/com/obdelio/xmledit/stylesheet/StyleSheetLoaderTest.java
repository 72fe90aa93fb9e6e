/*
 * Loads CSS text with StyleSheetLoader and checks the resulting sheet through findStyleSpec on
 * small element trees. The tests cover the cascade by specificity, the margin shorthand, the
 * :before pseudo-element and @media filtering. They also cover the order of built-in rules against
 * author rules, and warnings with line numbers for bad declarations.
 */
package com.obdelio.xmledit.stylesheet;

import static org.junit.jupiter.api.Assertions.*;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.stylesheet.StyleValue.Keyword;
import com.obdelio.xmledit.stylesheet.StyleValue.Type;

import java.awt.Color;
import org.junit.jupiter.api.Test;

class StyleSheetLoaderTest {
    /**
     * Every rule below can match a para: in the first test p1 has class note and is the first
     * child of a section, while p2 has id p2 and comes second.
     */
    private static final String CSS =
        "para { color: red; margin: 1px 2px; font-weight: normal; }\n" +
        "para.note { color: blue; }\n" +
        "#p2 { color: green; }\n" +
        "section > para:first-child { font-weight: bold; }\n" +
        "para:before { content: \"* \"; }\n" +
        "@media print { para { color: yellow; } }\n" +
        "@media screen { para { font-style: italic; } }\n";

    /**
     * Attributes are given as name, value pairs; an odd count makes attributes[i+1] run past the
     * end of the array.
     */
    private static Element element(String name, String... attributes) {
        Element element = new Element(Name.get(name));
        for (int i = 0; i < attributes.length; i += 2) {
            element.putAttribute(Name.get(attributes[i]), attributes[i+1]);
        }
        return element;
    }

    /**
     * Slot 0 receives the element's own declarations and slot 1 those of its :before
     * pseudo-element, as the assertions read them.
     */
    private static StyleSpec[] specs() {
        return new StyleSpec[] { new StyleSpec(), new StyleSpec(), new StyleSpec() };
    }

    @Test
    void cascadeSelectorsShorthandAndMedia() throws Exception {
        StyleSheetLoader loader = new StyleSheetLoader();
        StyleSheet sheet = loader.load(CSS, null, null, null);
        assertEquals(0, loader.getWarnings().length);

        Document doc = new Document();
        Element root = element("doc");
        doc.appendChild(root);
        Element section = element("section");
        root.appendChild(section);
        Element p1 = element("para", "class", "note", "id", "p1");
        p1.appendChild(new Text("a"));
        section.appendChild(p1);
        Element p2 = element("para", "id", "p2");
        section.appendChild(p2);

        StyleSpec[] s1 = specs();
        // p1 matches the para rules in slot 0 and para:before in slot 1, and the result is 1|2;
        // section matches no rule and gets 0 below. The margin 1px 2px sets top and bottom to 1
        // and right and left to 2.
        assertEquals(1|2, sheet.findStyleSpec(p1, s1));
        assertEquals(Color.BLUE, s1[0].color.color);             // class beats type
        assertEquals(Keyword.BOLD, s1[0].fontWeight.keyword);    // child + pseudo-class
        assertEquals(Keyword.ITALIC, s1[0].fontStyle.keyword);   // screen is handled
        assertEquals(1.0, s1[0].marginTop.number);
        assertEquals(2.0, s1[0].marginRight.number);
        assertEquals(1.0, s1[0].marginBottom.number);
        assertEquals(Type.LENGTH_PX, s1[0].marginLeft.type);
        assertEquals("* ", s1[1].content.string);

        StyleSpec[] s2 = specs();
        sheet.findStyleSpec(p2, s2);
        // Color(0, 128, 0) is the CSS value of the green keyword, not Color.GREEN.
        assertEquals(new Color(0, 128, 0), s2[0].color.color);   // id beats class and type
        assertEquals(Keyword.NORMAL, s2[0].fontWeight.keyword);  // not the first child

        StyleSpec[] s0 = specs();
        assertEquals(0, sheet.findStyleSpec(section, s0));
        assertNull(s0[0].color);                                 // left to inheritance

        // The same loader then loads the CSS again, and the new sheet keeps the print rule and
        // drops the screen one.
        loader.setHandledMedia(StyleSheetLoader.PRINT);
        StyleSpec[] print = specs();
        loader.load(CSS, null, null, null).findStyleSpec(element("para"), print);
        assertEquals(Color.YELLOW, print[0].color.color);
        assertNull(print[0].fontStyle);
    }

    @Test
    void builtInRulesComeFirstWhateverTheirSpecificity() throws Exception {
        StyleSheetLoader loader = new StyleSheetLoader();
        StyleSheet builtIn = loader.load("doc > para[id] { color: red; text-align: center; }",
                                         null, null, null);
        StyleSheet sheet = loader.load("para { color: blue; }", null, null, builtIn);

        Element root = element("doc");
        Element para = element("para", "id", "x");
        root.appendChild(para);

        // The built-in rule is more specific than para, yet the author's blue wins because
        // built-in rules come first in the cascade; text-align, set only by the built-in rule,
        // still applies.
        StyleSpec[] s = specs();
        sheet.findStyleSpec(para, s);
        assertEquals(Color.BLUE, s[0].color.color);
        assertEquals(Keyword.CENTER, s[0].textAlign.keyword);

        // This choice is static and shared by every loader, so the call affects later loads in the
        // same JVM.
        StyleSheetLoader.useDefaultBuiltInRules();
        assertTrue(StyleSheetLoader.usingDefaultBuiltInRules());
    }

    @Test
    void syntaxErrorIsReportedWithItsLineAndSkipped() throws Exception {
        StyleSheetLoader loader = new StyleSheetLoader();
        StyleSheet sheet = loader.load(
            "para { color: red; }\n" +
            "title { color: ; font-style: italic; }\n" +
            "note { colour: blue; }\n", null, null, null);

        // The second CSS line's empty color value is a syntax error, but only that declaration is
        // dropped, so title keeps italic; the unknown property colour on the third line gives the
        // second warning.
        StyleParser.Warning[] warnings = loader.getWarnings();
        assertEquals(2, warnings.length);
        assertEquals(2, warnings[0].lineNumber);
        assertTrue(warnings[0].message.startsWith("syntax error"), warnings[0].message);
        assertEquals(3, warnings[1].lineNumber);
        assertTrue(warnings[1].message.contains("colour"), warnings[1].message);

        StyleSpec[] s = specs();
        sheet.findStyleSpec(element("title"), s);
        assertEquals(Keyword.ITALIC, s[0].fontStyle.keyword);
    }
}
