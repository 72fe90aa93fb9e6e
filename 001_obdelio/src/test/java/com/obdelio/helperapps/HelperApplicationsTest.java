/*
 * Tests the helper application table: an entry's string form gives back the same entry, and
 * lookups by extension, MIME type, leading bytes or XML name return the command of the matching
 * entry.
 */
package com.obdelio.helperapps;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class HelperApplicationsTest {
    @Test
    void findsHelperByFileTypeAndKeepsItThroughItsStringForm() {
        String command = "C:\\Apps\\viewer.exe \"%F\"";
        // The description holds a semicolon, and the round trip below must still return it
        // unchanged.
        HelperApplications.Entry entry = new HelperApplications.Entry(
            new FileType("PDF; or SVG", new String[] { "application/pdf" },
                         new String[] { ".PDF" },
                         new byte[][] { "%PDF".getBytes(StandardCharsets.US_ASCII) },
                         new String[][] { { "http://www.w3.org/2000/svg", "svg" } }),
            command);

        // Saved to and loaded from the preferences in this form.
        HelperApplications.Entry copy =
            HelperApplications.Entry.fromString(entry.toString());
        assertNotNull(copy);
        assertEquals(command, copy.command);
        assertEquals("PDF; or SVG", copy.fileType.description);
        // The extension given as .PDF comes back lowercased and without its dot.
        assertArrayEquals(new String[] { "pdf" }, copy.fileType.extensions);
        assertEquals("http://www.w3.org/2000/svg",
                     copy.fileType.xmlNamePatterns[0][0]);

        // The table is shared, so the test notes its size and removes what it added in the finally
        // block.
        int count = HelperApplications.size();
        HelperApplications.add(copy);
        HelperApplications.add(new HelperApplications.Entry(
            new FileType("image/*", null), "gimp \"%F\""));
        try {
            // Lookups ignore case and the dot of the extension, and the magic bytes only have to
            // start the content.
            assertEquals(command, HelperApplications.findByExtension(".Pdf"));
            assertEquals(command,
                         HelperApplications.findByMimeType("Application/PDF"));
            assertEquals(command, HelperApplications.findByMagicString(
                "%PDF-1.7".getBytes(StandardCharsets.US_ASCII)));
            assertEquals(command, HelperApplications.findByXMLName(
                "http://www.w3.org/2000/svg", "svg"));
            assertEquals("gimp \"%F\"",
                         HelperApplications.findByMimeType("image/png"));
            assertNull(HelperApplications.findByExtension("docx"));
        } finally {
            while (HelperApplications.size() > count) {
                HelperApplications.remove(count);
            }
        }
    }

    @Test
    void rejectsInvalidStringForms() {
        // A form with too few fields, and one with every criterion empty, are both rejected.
        assertNull(FileType.fromString("only;three;fields"));
        assertNull(FileType.fromString(";;;;")); // No criterion at all.
        // An entry whose command lacks the %F placeholder is rejected.
        assertNull(HelperApplications.Entry.fromString(";;txt;;:no placeholder"));
    }
}
