/*
 * Tests the CSS parser by recording each handler event as a line of text and comparing the whole
 * list. The Recorder resolves URLs, decides which @media blocks are entered, prints selectors,
 * at-rules and errors, and passes properties through a ShorthandHandler so that shorthands arrive
 * as longhand events. The tests cover selectors, values and shorthand expansion with ParserEx,
 * then @import, @media, unknown at-rules and error recovery in files, then backslashes in strings.
 */
package com.obdelio.xmledit.cssparser;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ParserTest {
    /** Records the events as text. */
    private static class Recorder extends HandlerBase {
        final List<String> events = new ArrayList<String>();
        /**
         * The ShorthandHandler is given the recorder itself, so the longhands it expands come back
         * through property to be recorded; a property it does not handle makes it return false and
         * is recorded as written.
         */
        final ShorthandHandler shorthand = new ShorthandHandler(this);

        @Override public URL resolveURI(String uri, URL base) {
            try {
                // Relative imports such as "b.css" resolve against the importing file's URL; a
                // malformed result gives null.
                return new URL(base, uri);
            } catch (MalformedURLException e) {
                return null;
            }
        }
        @Override public boolean beginMedia(String[] media) {
            events.add("@media " + String.join(",", media));
            // Returning false for a list whose first medium is print skips that block, so "@media
            // print" records no rule while "@media screen, print" enters its block.
            return !media[0].equals("print");
        }
        @Override public void atRule(String name, String prelude, String block) {
            events.add("@" + name + " " + prelude + " " + block);
        }
        @Override public void selector(SelectorComponent[] components) {
            StringBuilder buffer = new StringBuilder();
            for (SelectorComponent component : components) {
                // The first component's combinator is the character '\0', which is why every
                // expected selector begins with "<\0>".
                buffer.append('<').append(component.combinator).append('>');
                component.typeSelector.toString(buffer);
                for (SimpleSelector simple : component.simpleSelectors) {
                    simple.toString(buffer);
                }
            }
            events.add(buffer.toString());
        }
        @Override public void property(String name, ValueComponent[] value, boolean important) {
            if (!shorthand.property(name, value, important)) {
                // ValueComponent.toString joins list items with commas and no spaces, and "!"
                // marks an !important value.
                events.add(name + "=" + ValueComponent.toString(value) + (important ? "!" : ""));
            }
        }
        @Override public void error(URL url, int line, int column, String message) {
            events.add("error " + line + ":" + column);
        }
    }

    @Test
    void selectorsValuesAndShorthands() {
        Recorder recorder = new Recorder();
        Parser parser = new ParserEx();
        parser.setHandler(recorder);
        parser.parse("ns|a > *|b + c.d[e|=\"f\"]:not(#g)::before, x:lang(fr) {\n" +
                     "  margin: 0 -1.5em; font: bold 10pt/12pt serif, \"My Font\";\n" +
                     "  content: attr(xlink|href) counter(n, upper-roman) !important;\n" +
                     "  border-top: thin dotted; list-style: bogus;\n" +
                     "}", null, null);

        // "::before" prints as ":before"; font fills in normal for style and variant; border-top:
        // thin dotted yields only width and style; list-style: bogus is recorded unexpanded as
        // written.
        assertEquals(List.of(
            "<\0>ns|a<>>*|b<+>c.d[e|=\"f\"]:not(#g):before",
            "<\0>x:lang(fr)",
            "margin-top=0", "margin-right=-1.5em", "margin-bottom=0", "margin-left=-1.5em",
            "font-style=normal", "font-variant=normal", "font-weight=bold", "font-size=10pt",
            "line-height=12pt", "font-family=serif,\"My Font\"",
            "content=attr(xlink|href) counter(n,upper-roman)!",
            "border-top-width=thin", "border-top-style=dotted",
            "list-style=bogus"), recorder.events);
    }

    @Test
    void atRulesImportAndErrorRecovery(@TempDir File dir) throws Exception {
        Files.writeString(new File(dir, "a.css").toPath(),
                          "@import \"b.css\";\n@media print { p { color: red } }\n" +
                          "@media screen, print { q { } }\n@foo bar { baz }\n" +
                          "r { color: red; : ; }\ns { color: blue }\nt { color: green;\n");
        Files.writeString(new File(dir, "b.css").toPath(), "@import url(a.css);\nu { top: 1px }");

        Recorder recorder = new Recorder();
        Parser parser = new Parser();
        parser.setHandler(recorder);
        URL url = new File(dir, "a.css").toURI().toURL();
        // The URL serves as the base for the import of b.css and as the location given with
        // errors.
        parser.parse(ParseUtil.loadSource(url), url, null);

        // b.css's events come first because the import is handled where it stands; "@media print"
        // and the empty q rule record no rule body. Error 5:17 is the colon of the empty
        // declaration ": ;", and error 8:1 is the end of file reached inside t's unclosed block.
        assertEquals(List.of(
            "error 1:1",        // b.css imports a.css: circular
            "<\0>u", "top=1px",
            "@media print", "@media screen,print", "<\0>q",
            "@foo bar  baz ",
            "<\0>r", "color=red", "error 5:17",
            "<\0>s", "color=blue",
            "<\0>t", "color=green", "error 8:1"), recorder.events);
    }

    @Test
    void backslashesInStringsAreWrittenBackEscaped() {
        Recorder recorder = new Recorder();
        Parser parser = new Parser();
        parser.setHandler(recorder);
        parser.parse("a[title=\"C:\\\\dir\"] { content: \"x\\\\y\" }", null, null);

        // Each Java "\\\\" is two backslashes in the CSS, one escaped backslash; the recorder
        // writes it escaped again, giving two backslashes back.
        assertEquals(List.of("<\0>a[title=\"C:\\\\dir\"]", "content=\"x\\\\y\""),
                     recorder.events);
    }
}
