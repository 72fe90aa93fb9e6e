/*
 * Runs xmltool as separate java processes in a temporary directory, one per invocation. Each call
 * passes a subcommand: validate, indent, schemadoc or schematron. Input files are written there
 * first: a DTD, an XML Schema, a Relax NG grammar, a Schematron rule set and sample documents.
 * Then each test checks the exit status, the file:line:column:ERROR: messages, and any files
 * written. The static run helper takes the main class name and appends the child's output to a
 * caller's StringBuilder.
 */
package com.obdelio.xml.xmltool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs xmltool as a user does, in a child JVM, since Main calls System.exit.
 */
class MainTest {
    @TempDir
    Path dir;

    /**
     * Holds the output of the latest xmltool call; assertions use it as their failure message.
     */
    private String output;

    /**
     * book needs a title followed by one or more para; para mixes text with b and code.
     */
    static final String DTD =
        "<!ELEMENT book (title, para+)>\n<!ELEMENT title (#PCDATA)>\n" +
        "<!ELEMENT para (#PCDATA|b|code)*>\n<!ELEMENT b (#PCDATA)>\n<!ELEMENT code (#PCDATA)>\n";

    /**
     * A valid book whose code text holds an escaped <, which the indent test expects to reappear
     * unescaped inside CDATA.
     */
    static final String BOOK =
        "<?xml version=\"1.0\"?>\n<!DOCTYPE book SYSTEM \"book.dtd\">\n" +
        "<book><title>T</title><para>Hi <b>bold</b> <code>a &lt; b</code></para></book>\n";

    static final String XSD =
        "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">\n" +
        "<xs:element name=\"note\"><xs:complexType><xs:sequence>\n" +
        "<xs:element name=\"count\" type=\"xs:int\"/>\n" +
        "</xs:sequence></xs:complexType></xs:element>\n</xs:schema>\n";

    private void write(String name, String content) throws IOException {
        Files.write(dir.resolve(name), content.getBytes(StandardCharsets.UTF_8));
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.UTF_8);
    }

    /**
     * Uses the current java.home and classpath, merges stderr into stdout, and reads the stream to
     * its end before waitFor, so the child cannot block on a full pipe.
     */
    static int run(Path dir, StringBuilder output, String mainClass, String... args)
            throws Exception {
        ArrayList<String> command = new ArrayList<String>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).directory(dir.toFile())
            .redirectErrorStream(true).start();
        output.append(new String(process.getInputStream().readAllBytes(),
                                 StandardCharsets.UTF_8));
        return process.waitFor();
    }

    private int xmltool(String... args) throws Exception {
        StringBuilder out = new StringBuilder();
        int status = run(dir, out, Main.class.getName(), args);
        output = out.toString();
        return status;
    }

    @Test
    void validateReportsErrorsAndExitStatus() throws Exception {
        write("book.dtd", DTD);
        write("book.xml", BOOK);
        write("bad.xml", "<!DOCTYPE book SYSTEM \"book.dtd\">\n<book>\n<para/></book>");
        write("note.xsd", XSD);
        write("note.xml", "<note><count>three</count></note>");
        write("broken.xml", "<book>");

        assertEquals(0, xmltool("validate", "book.xml"), output);

        // One valid and one invalid document together give status 12.
        assertEquals(12, xmltool("validate", "-q", "book.xml", "bad.xml"), output);
        assertTrue(output.contains("bad.xml:3:8:ERROR: "), output);

        // -s imposes the schema on a document which names none.
        assertEquals(12, xmltool("validate", "-s", "note.xsd", "note.xml"), output);
        // Column 14 follows the thirteen characters of <note><count>, where the text three begins.
        assertTrue(output.contains("note.xml:1:14:ERROR: "), output);

        write("n.rng", "<element name=\"n\" xmlns=\"http://relaxng.org/ns/structure/1.0\"" +
              " datatypeLibrary=\"http://www.w3.org/2001/XMLSchema-datatypes\">" +
              "<data type=\"int\"/></element>");
        write("n.xml", "<?xml-model href=\"n.rng\"?>\n<n>one</n>");
        assertEquals(12, xmltool("validate", "n.xml"), output);
        assertTrue(output.contains("n.xml:2:4:ERROR: "), output);

        // A document that does not parse gives 10, distinct from the 12 for invalid content. No
        // file at all gives 1.
        assertEquals(10, xmltool("validate", "broken.xml"), output);
        assertEquals(1, xmltool("validate"), output);
    }

    @Test
    void indentSavesWithOptionsAndRunsScript() throws Exception {
        write("book.dtd", DTD);
        write("book.xml", BOOK);
        write("rename.xed", "for-each //b { set-element-name(\"emphasis\"); }\n");

        // The output is indented by 2 spaces, code elements are written as CDATA sections, and the
        // script renames every b before out.xml is saved.
        assertEquals(0, xmltool("indent", "-indent", "2", "-cdatasections", "code",
                                "-script", "rename.xed", "-o", "out.xml", "book.xml"), output);
        String saved = read("out.xml");
        assertTrue(saved.contains("\n  <title>T</title>"), saved);
        assertTrue(saved.contains("<emphasis>bold</emphasis>"), saved);
        assertTrue(saved.contains("<code><![CDATA[a < b]]></code>"), saved);

        // Without -o, the original is kept as a backup.
        assertEquals(0, xmltool("indent", "-q", "book.xml"), output);
        // Indenting in place leaves the previous content unchanged in book.xml.BAK.
        assertEquals(BOOK, read("book.xml.BAK"));

        // A book with no title is invalid. With -noinvalid, indent exits with 20 and writes no
        // output file.
        write("invalid.xml", "<!DOCTYPE book SYSTEM \"book.dtd\">\n<book/>");
        assertEquals(20, xmltool("indent", "-noinvalid", "-o", "x.xml", "invalid.xml"), output);
        assertTrue(!Files.exists(dir.resolve("x.xml")));
    }

    @Test
    void schemadocWritesIndexAndElementPages() throws Exception {
        write("book.dtd", DTD);

        // schemadoc writes one page per element into doc, and the index and the book page link to
        // the pages of their child elements.
        assertEquals(0, xmltool("schemadoc", "book.dtd", "doc"), output);
        String index = read("doc/index.html");
        assertTrue(index.contains("para.html"), index);
        assertTrue(read("doc/book.html").contains("title.html"));
        assertTrue(Files.exists(dir.resolve("doc/para.html")));
    }

    @Test
    void schematronReportsFailedAssert() throws Exception {
        write("rules.sch",
              "<schema xmlns=\"http://purl.oclc.org/dsdl/schematron\">\n" +
              "<pattern><rule context=\"para\">\n" +
              "<assert test=\"string-length(.) &gt; 3\">para too short</assert>\n" +
              "</rule></pattern></schema>\n");
        write("doc.xml", "<book><para>Long enough</para>\n<para>No</para></book>");

        assertEquals(12, xmltool("schematron", "rules.sch", "doc.xml"), output);
        assertTrue(output.contains("doc.xml:2:7:ERROR: para too short"), output);
    }

    @Test
    void unknownCommandPrintsUsage() throws Exception {
        // An unknown subcommand gives status 1, as no arguments did, and prints the usage line.
        assertEquals(1, xmltool("frobnicate"), output);
        assertTrue(output.startsWith("usage: xmltool validate|indent|schemadoc|schematron"),
                   output);
    }
}
