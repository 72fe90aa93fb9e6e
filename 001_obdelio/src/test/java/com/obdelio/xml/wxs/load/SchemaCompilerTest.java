/*
 * Runs the schema compiler as a user would: a separate java process in a temporary directory,
 * given schema and instance files written there first. Its combined output and exit status are
 * checked, together with the report and serialized schema it writes.
 */
package com.obdelio.xml.wxs.load;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the schema compiler, WXSLoaderImpl.main, in a child JVM, since it calls System.exit.
 */
class SchemaCompilerTest {
    @TempDir
    Path dir;

    /**
     * Holds the output of the latest compile call; assertions use it as their failure message.
     */
    private String output;

    /**
     * Starts bin/java under java.home with the test's own classpath, so the child loads the same
     * classes. stderr is merged into stdout, and the whole stream is read before waitFor, so the
     * child cannot stall on a full pipe.
     */
    private int compile(String... args) throws Exception {
        ArrayList<String> command = new ArrayList<String>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), WXSLoaderImpl.class.getName()));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).directory(dir.toFile())
            .redirectErrorStream(true).start();
        output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return process.waitFor();
    }

    private void write(String name, String content) throws Exception {
        Files.write(dir.resolve(name), content.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void reportsSchemaErrorsAndValidatesDocuments() throws Exception {
        write("bad.xsd", "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">\n" +
              "<xs:element name=\"note\" type=\"undefinedType\"/>\n</xs:schema>");
        write("note.xsd", "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">\n" +
              "<xs:element name=\"note\" type=\"xs:int\"/>\n</xs:schema>");
        write("good.xml", "<note>3</note>");
        write("bad.xml", "<note>three</note>");

        assertEquals(2, compile("bad.xsd"), output);
        assertTrue(output.contains(":E:2:"), output);

        assertEquals(0, compile("note.xsd", "good.xml"), output);
        assertEquals(5, compile("-out", "report.txt", "-ser", "note.ser", "note.xsd",
                                "good.xml", "bad.xml"), output);
        String report = new String(Files.readAllBytes(dir.resolve("report.txt")),
                                   StandardCharsets.UTF_8);
        assertTrue(report.contains("bad.xml:E:1:7: "), report);
        assertTrue(Files.size(dir.resolve("note.ser")) > 0);
    }
}
