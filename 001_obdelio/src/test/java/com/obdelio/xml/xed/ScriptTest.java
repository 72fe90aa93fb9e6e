/*
 * Tests the xed scripting language end to end. Scripts are written to a temporary directory and
 * loaded through ScriptCache or ScriptLoader, then run against a loaded document, with results
 * checked on the document and on global variables. The tests cover included libraries, parameters,
 * commands defined in a script or bound to a Java class, run-script, syntax-error positions, and
 * expansion of braces in templates. Number is the Java command the library binds.
 */
package com.obdelio.xml.xed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixPreferences;
import com.obdelio.xml.xpath.ExprContext;
import com.obdelio.xml.xpath.ExprContextImpl;
import com.obdelio.xml.xpath.ParseException;
import com.obdelio.xml.xpath.StringVariant;
import com.obdelio.xml.xpath.Variant;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScriptTest {
    @TempDir
    Path dir;

    /** Numbers the element it runs on, as the paste-from-word steps read their parameters. */
    public static final class Number extends Command {
        /**
         * Reads the global $prefix from the context, which must implement ScriptingSupport, and
         * sets attribute n to that prefix followed by the first argument as a string: prefix n and
         * argument 1 give n1.
         */
        public void executeCommand(Object[] args, XNode context, ExprContext ctx,
                                   Script script, Console console) throws Exception {
            Variant prefix = ((ScriptingSupport) ctx).getGlobalVariable(Name.get("prefix"), null);
            ((Element) context).putAttribute(Name.get("n"),
                prefix.convertToString() + ((Variant) args[0]).convertToString());
        }
    }

    private File write(String name, String content) throws Exception {
        return Files.write(dir.resolve(name), content.getBytes(StandardCharsets.UTF_8)).toFile();
    }

    @Test
    void includedCommandsVariablesAndJavaCommandsEditTheDocument() throws Exception {
        // The library binds the command number to the Java class Number by its binary name and
        // defines rename, which turns every h:b into h:strong.
        write("lib.xed",
              "namespace h = \"urn:h\";\n" +
              "command number = \"" + Number.class.getName() + "\";\n" +
              "command rename() { for-each //h:b { set-element-name(\"h:strong\"); } }\n");
        // $suffix is not set by the caller, so it takes s. Each h:p is numbered by its preceding
        // h:p siblings plus one, giving 1 and 2. The strong holding x is deleted and y becomes ys,
        // which leaves one strong for script-result.
        File main = write("main.xed",
              "namespace h = \"urn:h\";\n" +
              "include \"lib.xed\";\n" +
              "parameter $prefix = 'default-'; // the caller's value is kept\n" +
              "parameter $suffix = 's';\n" +
              "rename();\n" +
              "for-each //h:p { if true() { number(count(preceding-sibling::h:p) + 1); } }\n" +
              "for-each //h:strong {\n" +
              "  if . = 'x' { delete(); } else { set-text(concat(., $suffix)); }\n" +
              "}\n" +
              "variable $script-result = count(//h:strong);\n");
        Document doc = new DocumentLoader().load(
            write("doc.xml", "<r xmlns='urn:h'><p><b>x</b><b>y</b></p><p/></r>"));

        // prefix is preset on the context before the run, so the script's parameter default is not
        // used.
        ScriptExprContext context = new ScriptExprContext(doc);
        context.setGlobalVariable(Name.get("prefix"), new StringVariant("n"));
        ScriptCache.load(main.toURI().toURL(), null).run(context, null);

        // The first p had two b children; after one was deleted, only the renamed strong remains.
        Element p1 = doc.getRootElement().getChildElement(0);
        assertEquals("n1", p1.getAttribute(Name.get("n")));
        assertEquals("n2", doc.getRootElement().getChildElement(1).getAttribute(Name.get("n")));
        assertEquals(1, p1.getChildElementCount());
        assertEquals(Name.get(Namespace.get("urn:h"), "strong"), p1.getChildElement(0).getName());
        assertEquals("ys", p1.getChildElement(0).getText());
        assertEquals("1",
            context.getGlobalVariable(Name.get("script-result"), null).convertToString());
    }

    @Test
    void editsAfterRunScriptGoToTheElementItRenamed() throws Exception {
        // The child script renames whatever element it runs on; set-text in the caller must then
        // reach that renamed element.
        write("rename.xed", "namespace h = \"urn:h\";\nset-element-name(\"h:strong\");\n");
        File main = write("run.xed",
              "namespace h = \"urn:h\";\n" +
              "for-each //h:b { run-script(\"rename.xed\"); set-text(\"z\"); }\n");
        Document doc = new DocumentLoader().load(
            write("doc.xml", "<r xmlns='urn:h'><b>x</b></r>"));

        // This overload runs on the document directly, without an explicit expression context.
        ScriptCache.load(main.toURI().toURL(), null).run(doc, null);

        Element strong = doc.getRootElement().getChildElement(0);
        assertEquals(Name.get(Namespace.get("urn:h"), "strong"), strong.getName());
        assertEquals("z", strong.getText());
    }

    @Test
    void syntaxErrorsGiveTheirLine() {
        ScriptLoadException e = assertThrows(ScriptLoadException.class, () ->
            new ScriptLoader().load("for-each //p {\n  delete()\n}\n", null));
        assertTrue(e.getMessage().startsWith("-:3: "), e.getMessage());

        // An expression cut off after the + sign also fails to load.
        assertThrows(ScriptLoadException.class, () ->
            new ScriptLoader().load("set-attribute(\"a\", 1 +);", null));
    }

    @Test
    void templatesAreExpanded() throws Exception {
        // In attribute values, {$id} expands to s1, and the doubled braces in {{x}} yield a
        // literal {x}.
        PrefixPreferences prefixes = new PrefixPreferences();
        prefixes.add(Namespace.get("urn:h"), "h");
        Element template = new Element(Name.get("a"));
        template.putAttribute(Name.get("href"), "#{$id}-{{x}}");
        ExprContextImpl context = new ExprContextImpl();
        context.setGlobalVariable(Name.get("id"), new StringVariant("s1"));

        Element expanded = (Element) Templates.expand(Templates.prepare(template, prefixes),
                                                      template, context);
        assertEquals("#s1-{x}", expanded.getAttribute(Name.get("href")));
        // expand builds a new element and leaves the template's own attribute untouched.
        assertEquals("#{$id}-{{x}}", template.getAttribute(Name.get("href")));
        // The string form evaluates each braced expression with the template as context node: 1 +
        // 1 gives 2, and local-name gives a.
        assertEquals("2 a", Templates.expand("{1 + 1} {local-name(.)}", prefixes,
                                             template, context));
        // An unclosed brace is a parse error, not literal text.
        assertThrows(ParseException.class,
                     () -> Templates.expand("a{b", prefixes, template, context));
    }
}
