/*
 * Builds a FileAccess from one root directory whose name holds a space, then checks that a file
 * URI directly under that root is readable and writable while one with an encoded parent segment
 * gets no permission.
 */
package com.obdelio.xmleditsrv.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileAccessTest {
    @Test
    void encodedParentSegmentsDoNotLeaveTheRoot(@TempDir Path dir) throws Exception {
        Path root = Files.createDirectories(dir.resolve("my docs"));
        FileAccess access = FileAccess.parse(root.toString());
        // The space in "my docs" comes out percent-encoded in this URI, so the root prefix itself
        // holds an escape.
        String base = root.toUri().toString();

        assertEquals(FileAccess.MAY_READ_WRITE, access.getPermissions(base + "doc.xml"));
        // "%2e%2e" decodes to "..", which would lead from the root to its sibling "other"; zero
        // means no permission bit is set.
        assertEquals(0, access.getPermissions(base + "%2e%2e/other/doc.xml"));
    }
}
