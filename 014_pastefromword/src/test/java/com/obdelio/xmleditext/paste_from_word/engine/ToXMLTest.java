/*
 * Tests the toxml command line by running Engine's main method in a child JVM. The helper copies
 * the src/dist tree into a temporary install directory and adds an empty paste_from_word.jar
 * beside the copied files. It then writes WORD_HTML to in.html, runs the engine with the input and
 * output paths, and requires exit code 0. It returns the text of the output file. The output
 * extension is the only difference between the two tests: .html must give XHTML, and .dita must
 * give nested DITA topics.
 */
package com.obdelio.xmleditext.paste_from_word.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs toxml (Engine.main, which exits on error) in a child JVM, from an install directory laid
 * out as in dist/addon/paste_from_word: the files of src/dist beside paste_from_word.jar.
 */
class ToXMLTest
{
    /**
     * Word output with the features both tests look at: a Generator meta, a style block, an
     * MsoTitle paragraph, h1 and h2 headings, and a paragraph with class Code. It also has an
     * inline red color style and an empty o:p.
     */
    private static final String WORD_HTML =
        "<html xmlns:o=\"urn:schemas-microsoft-com:office:office\"" +
        " xmlns=\"http://www.w3.org/TR/REC-html40\">\n" +
        "<head><meta name=Generator content=\"Microsoft Word 15\">\n" +
        "<style><!-- p.MsoNormal {margin:0cm; font-size:12.0pt;} --></style></head>\n" +
        "<body lang=EN-US><div class=WordSection1>\n" +
        "<p class=MsoTitle>The title</p>\n" +
        "<h1>Part</h1>\n" +
        "<p class=MsoNormal>Some <b>bold</b> text.<o:p></o:p></p>\n" +
        "<p class=Code>int x = 1;</p>\n" +
        "<h2>Sub part</h2>\n" +
        "<p class=MsoNormal style='color:red'>More.</p>\n" +
        "</div></body></html>\n";

    /**
     * JUnit gives each test a fresh directory, so the install tree and files made by toxml never
     * carry over between tests.
     */
    @TempDir
    Path dir;

    private String toxml(String outputName) throws Exception
    {
        Path install = dir.resolve("paste_from_word");
        try (Stream<Path> files = Files.walk(Path.of("src/dist"))) {
            // Files.walk lists each directory before the files in it, so the directory copy is
            // always created before any file is copied into it.
            for (Path file : (Iterable<Path>) files::iterator) {
                Path copy = install.resolve(Path.of("src/dist").relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(copy);
                } else {
                    Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        File jar = install.resolve("paste_from_word.jar").toFile();
        // The jar is empty, so the classes still come from the test classpath; what it adds is a
        // paste_from_word.jar that sits beside the copied files.
        new JarOutputStream(new FileOutputStream(jar)).close();

        Path in = Files.write(dir.resolve("in.html"), WORD_HTML.getBytes(StandardCharsets.UTF_8));
        Path out = dir.resolve(outputName);

        // The child JVM uses the same Java installation and the test classpath, with the jar
        // appended, and receives the input and output paths as its two arguments.
        Process process = new ProcessBuilder(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path") + File.pathSeparator + jar,
            Engine.class.getName(), in.toString(), out.toString())
            .redirectErrorStream(true).start();
        // All output is read to its end before waitFor, so a child that writes a lot cannot block
        // on a full pipe. Because error output was merged into it, it holds every message.
        String messages = new String(process.getInputStream().readAllBytes());
        // Main exits with a nonzero code on error, and the collected messages then explain the
        // failure.
        assertEquals(0, process.waitFor(), messages);

        return Files.readString(out);
    }

    @Test
    void wordHTMLBecomesXHTML() throws Exception
    {
        String xhtml = toxml("out.html");

        // The body's lang=EN-US must end up as a lowercased lang on the XHTML root element.
        assertTrue(xhtml.contains("<html lang=\"en-US\" xmlns=\"http://www.w3.org/1999/xhtml\">"),
                   xhtml);
        assertTrue(xhtml.contains("<title>The title</title>"), xhtml);
        // The Code paragraph must become pre, and the o:p and the inline red color must be gone.
        assertTrue(xhtml.contains("<h1>Part</h1><p>Some <b>bold</b> text.</p>" +
                                  "<pre>int x = 1;</pre><h2>Sub part</h2><p>More.</p>"), xhtml);
        // No trace of the style namespace used during processing may remain in the saved XHTML.
        assertFalse(xhtml.contains("urn:x-mlmind:namespace:style"), xhtml);
    }

    @Test
    void outputExtensionSelectsTheStyleSheet() throws Exception
    {
        String topic = toxml("out.dita");

        // The MsoTitle paragraph becomes the title of the outer topic, whose body is empty and
        // which is followed by a nested topic.
        assertTrue(topic.contains("<title>The title</title><body/><topic "), topic);
        assertTrue(topic.contains("<title>Part</title><body><p>Some <b>bold</b> text.</p>" +
                                  "<codeblock>int x = 1;</codeblock></body><topic "), topic);
        // The h2 topic is nested in the h1 topic, which is nested in the outer one, so three topic
        // end tags close the document.
        assertTrue(topic.contains("<title>Sub part</title><body><p>More.</p></body>" +
                                  "</topic></topic></topic>"), topic);
    }
}
