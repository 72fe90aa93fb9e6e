/*
 * Installs a minimal application in a temporary directory and runs the utility's Start class there
 * as a separate process. Before each test, install copies the tree under src/addon/xslutil into
 * addon/config, creates an empty lib/xslutil.jar and writes a small XHTML input file. run launches
 * the process with a preferences directory under the install directory and returns its exit
 * status. run also keeps the combined output, which the assertions use as their messages. One test
 * checks a successful XHTML-to-FO run; the other checks the failure for an unknown conversion
 * name.
 */
package com.obdelio.xslutil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the XSL utility from the command line, in a child JVM because it calls System.exit, from
 * an install directory holding lib/xslutil.jar and the stock configuration in addon/config.
 */
class StartTest {
    /**
     * JUnit gives each test a fresh directory, so every run installs again.
     */
    @TempDir
    Path dir;

    /**
     * Set by run and used in the assertions as failure text.
     */
    private String output;

    @BeforeEach
    void install() throws Exception {
        Files.createDirectories(dir.resolve("lib"));
        // The jar has no entries; only its location, appended to the class path, is used.
        new JarOutputStream(new FileOutputStream(dir.resolve("lib/xslutil.jar").toFile())).close();

        // Relative to the JVM's working directory.
        Path config = Paths.get("src/addon/xslutil");
        try (Stream<Path> files = Files.walk(config)) {
            // Files.walk visits a directory before its contents, so each directory is created
            // before files are copied into it.
            for (Path f : (Iterable<Path>) files::iterator) {
                Path to = dir.resolve("addon/config").resolve(config.relativize(f).toString());
                if (Files.isDirectory(f)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(f, to);
                }
            }
        }

        Files.write(dir.resolve("in.html"), ("<html xmlns='http://www.w3.org/1999/xhtml'>"
            + "<head><title>T</title></head><body><h1>Hello</h1><p>Some <b>bold</b> text.</p>"
            + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private int run(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Djava.awt.headless=true", "-cp",
            System.getProperty("java.class.path") + File.pathSeparator + dir.resolve("lib/xslutil.jar"),
            "com.obdelio.xslutil.Start", "-p", dir.resolve("prefs").toString()));
        command.addAll(Arrays.asList(args));

        // All output is read before waitFor, so the child cannot block on a full pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return process.waitFor();
    }

    @Test
    void convertsXHTMLToFOWithOutputPattern() throws Exception {
        // For the input in.html the output pattern yields out/in.fo, the file read below.
        int status = run("xhtmlToFO", dir.resolve("in.html").toString(),
                         dir.resolve("out").toString() + File.separator + "%~rI.fo");

        assertEquals(0, status, output);
        String fo = Files.readString(dir.resolve("out/in.fo"));
        assertTrue(fo.contains("<fo:root"), fo);
        assertTrue(fo.matches("(?s).*<fo:block[^>]*font-weight=\"bold\"[^>]*>Hello</fo:block>.*"), fo);
        assertTrue(fo.contains("Some <fo:inline font-weight=\"bold\">bold</fo:inline> text."), fo);
    }

    @Test
    void unknownConversionFailsListingTheConversions() throws Exception {
        int status = run("noSuchName", dir.resolve("in.html").toString(),
                         dir.resolve("out.fo").toString());

        // Exit status 1; the output quotes the unknown name and lists the known conversions, and
        // no output file is written.
        assertEquals(1, status, output);
        assertTrue(output.contains("\"noSuchName\""), output);
        assertTrue(output.contains("xhtmlToPDF"), output);
        assertTrue(!Files.exists(dir.resolve("out.fo")));
    }
}
