/*
 * Tests reading the service providers declared in a jar: each META-INF/services entry maps its
 * service name to the class names it lists.
 */
package com.obdelio.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JarUtilTest {
    @TempDir
    Path tmp;

    @Test
    void readsServiceProvidersOfAPluginJar() throws IOException {
        File jar = new File(tmp.toFile(), "my_vdrive.jar");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new ZipEntry(
                "META-INF/services/com.obdelio.xmleditapp.vdrive.DriveFactory"));
            // The entry holds a comment line, a blank line and a comment after a class name; only
            // the two class names are expected back.
            out.write("# Drives\n\ncom.acme.MyDriveFactory # main\ncom.acme.Other\n"
                      .getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("com/acme/MyDriveFactory.class"));
            out.write(new byte[] { 1, 2 });
        }

        Map<String, String[]> providers =
            JarUtil.getServiceProviders(FileUtil.fileToURL(jar));
        // Only the services entry yields a service; the class file adds none.
        assertEquals(1, providers.size());
        assertArrayEquals(new String[] { "com.acme.MyDriveFactory", "com.acme.Other" },
            providers.get("com.obdelio.xmleditapp.vdrive.DriveFactory"));

        // A missing jar throws IOException rather than giving an empty map.
        assertThrows(IOException.class, () -> JarUtil.getServiceProviders(
            FileUtil.fileToURL(new File(tmp.toFile(), "missing.jar"))));
    }
}
