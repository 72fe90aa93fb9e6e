/*
 * Checks the DocBook configuration under src/dist in two ways: by loading it with the
 * configuration Loader and inspecting what it binds, and by running a conversion in a separate
 * Java process. The first test parses small documents to check detection, registers the configured
 * commands in a fresh CommandRegistry and looks at the first validate hook. The second writes a
 * DocBook article into a temporary directory, converts it to HTML and looks for the expected
 * markup. Both tests resolve the add-on directory from the working directory.
 */
package com.obdelio.xmleditext.docbook;

import static org.junit.jupiter.api.Assertions.*;

import com.obdelio.util.FileUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.validate.SchemaKind;
import com.obdelio.xmledit.control.CommandRegistry;
import com.obdelio.xmleditapp.config.CommandInfo;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.DetectInfo;
import com.obdelio.xmleditapp.config.Loader;
import com.obdelio.xmleditapp.config.ValidateHookInfo;
import com.obdelio.xmleditext.docbook.table.ValidateHookImpl;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

/**
 * The configuration shipped in src/dist (dist/addon/docbook/), loaded and run by the program.
 */
class DocBookConfigurationTest
{
    /**
     * Made absolute so that the path given to the child process does not depend on that process's
     * working directory.
     */
    private static final File ADDON_DIR = new File("src/dist").getAbsoluteFile();

    @TempDir
    File dir;

    /**
     * Parses the XML text into a document and asks the detection rule whether its root element
     * matches, with no schema kind and "xml" among the other inputs.
     */
    private static boolean detects(DetectInfo detect, String xml) throws Exception
    {
        Element root = new DocumentLoader().load(new InputSource(new StringReader(xml)))
            .getRootElement();
        return detect.match(root, SchemaKind.NONE, null, null, "xml", null);
    }

    @Test
    void configurationDetectsDocBookAndBindsTheAddonClasses() throws Exception
    {
        Loader loader = new Loader();
        Configuration config = loader.loadTranslated(
            FileUtil.fileToURL(new File(ADDON_DIR, "docbook.xxe")));

        // Any error found while loading or translating the configuration fails the test before the
        // bindings are checked.
        assertEquals(0, loader.getErrors().length);
        assertEquals("DocBook 5.2", config.getName());

        DetectInfo detect = (DetectInfo) config.get("detect");
        // Only the root name and namespace differ between these three documents: an article in the
        // DocBook namespace matches, an assembly in the same namespace does not, and an article
        // with no namespace does not.
        assertTrue(detects(detect, "<article xmlns='http://docbook.org/ns/docbook'/>"));
        assertFalse(detects(detect, "<assembly xmlns='http://docbook.org/ns/docbook'/>"));
        assertFalse(detects(detect, "<article/>"));

        CommandRegistry registry = new CommandRegistry();
        ((CommandInfo) config.get("command")).registerCommands(registry, new ArrayList<String>());
        assertTrue(registry.getCommand("docbook.tableEdit") instanceof DBTableEdit);

        ValidateHookInfo hooks = (ValidateHookInfo) config.get("validateHook");
        assertTrue(hooks.getValidateHooks()[0] instanceof ValidateHookImpl);
    }

    @Test
    void convertRunsTheHtmlProcessCommand() throws Exception
    {
        File doc = new File(dir, "doc.xml");
        Files.writeString(doc.toPath(),
            "<article xmlns='http://docbook.org/ns/docbook' version='5.2'>"
            + "<title>T</title><section><title>S</title><para>P</para>"
            + "<itemizedlist><listitem><para>I</para></listitem></itemizedlist></section>"
            + "<para><xref linkend='t'/></para><table xml:id='t'><title>X</title><tgroup cols='1'>"
            + "<tbody><row><entry>E</entry></row></tbody></tgroup></table>"
            + "</article>");
        File out = new File(dir, "doc.html");

        // The child runs the same Java installation and class path as the test, headless, with the
        // add-on path pointing at src/dist and the preferences kept in the temporary directory so
        // that none are shared with the user.
        Process process = new ProcessBuilder(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Djava.awt.headless=true",
            "-DXXE_ADDON_PATH=" + ADDON_DIR,
            "-DXXE_PREFS_DIR=" + new File(dir, "prefs"),
            "-cp", System.getProperty("java.class.path"),
            "com.obdelio.xmleditapp.convert.StartConvert",
            "docbook.toHTML", doc.getPath(), "-s", out.getPath())
            .redirectErrorStream(true)
            .redirectOutput(new File(dir, "convert.log"))
            .start();
        // Fails if the conversion has not ended within two minutes; its merged standard output and
        // error are in convert.log.
        assertTrue(process.waitFor(120, TimeUnit.SECONDS));

        String log = Files.readString(new File(dir, "convert.log").toPath());
        // The log is the failure message, so a non-zero exit shows what the converter printed.
        assertEquals(0, process.exitValue(), log);
        // The text itself may be altered by the edition; the markup is not.
        String html = Files.readString(out.toPath());
        assertTrue(html.contains("<h1>"), html);
        assertTrue(html.contains("<h2>"), html);
        assertTrue(html.contains("<ul><li><p>"), html);
        // The cross-reference to the table must become a link to "#t" and the table must carry
        // id="t", so the xml:id survives conversion.
        assertTrue(html.contains("<a href=\"#t\">") && html.contains(" id=\"t\""), html);
    }
}
