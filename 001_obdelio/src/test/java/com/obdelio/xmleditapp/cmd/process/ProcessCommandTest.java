/*
 * Runs process commands straight through doExecute on a loaded view with a null parent, as batch
 * use does. The first command is built with a configuration URL and then copied; the copy must
 * still resolve a resource path against that configuration's directory. The second zips a
 * directory into an archive placed inside that same directory through a symbolic link, and the
 * archive must not end up containing itself.
 */
package com.obdelio.xmleditapp.cmd.process;

import com.obdelio.util.FileUtil;
import com.obdelio.xmledit.cmd.TestViews;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Process commands run from a document view without a dialog parent, as in batch.
 */
class ProcessCommandTest {
    @TempDir
    Path dir;

    private DocumentView view() throws Exception {
        return TestViews.load(dir, "<book id=\"b\"><title>T</title>" +
                              "<chapter><title>C</title></chapter></book>");
    }

    @Test
    void copiedCommandCopiesTheResourcesOfItsConfiguration() throws Exception {
        // "css/doc.css" is looked up beside the configuration file "config/c.xxe", so the
        // stylesheet is created under config/ and not under the temporary root.
        Files.createDirectories(dir.resolve("config/css"));
        Files.writeString(dir.resolve("config/css/doc.css"), "p {}");
        File out = dir.resolve("doc.css").toFile();
        // A custom command registry, such as one per web client, gets copies of the commands.
        ProcessCommand cmd = new ProcessCommand(
            new ProcessCommandItem[] {
                new CopyProcessResourcesItem("css/doc.css", out.getPath(), null,
                                             new CopyProcessResourcesItem.Info())
            },
            false, FileUtil.fileToURL(dir.resolve("config/c.xxe").toFile()), false, null).copy();

        // Only the copy is executed, so the result shows that copy() keeps the items and the
        // configuration URL they resolve against.
        CommandResult result = cmd.doExecute(view(), null, -1, -1);

        assertTrue(CommandResult.isDone(result), String.valueOf(result));
        assertEquals("p {}", Files.readString(out.toPath()));
    }

    @Test
    void zipReachedThroughALinkLeavesItsOwnArchiveOut() throws Exception {
        Path real = Files.createDirectories(dir.resolve("real"));
        Files.writeString(real.resolve("a.txt"), "A");
        // "link" points at "real", so "link/out.zip" writes out.zip into the very directory that
        // the "*" file set reads, under a different path.
        Files.createSymbolicLink(dir.resolve("link"), real);
        String archive = dir.resolve("link/out.zip").toString();
        ProcessCommand cmd = new ProcessCommand(
            new ProcessCommandItem[] {
                new ZipItem(archive,
                            new ZipItem.FileSet[] {
                                new ZipItem.FileSet("*", real.toString(), false)
                            })
            },
            false, null, false, null);

        assertTrue(CommandResult.isDone(cmd.doExecute(view(), null, -1, -1)));

        // The archive holds a.txt but not out.zip itself, even though its path goes through the
        // link and the file set's path does not.
        try (ZipFile zip = new ZipFile(archive)) {
            assertNotNull(zip.getEntry("a.txt"));
            assertNull(zip.getEntry("out.zip"));
        }
    }
}
