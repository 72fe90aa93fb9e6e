/*
 * Tests glob patterns: matching a name with ?, [...] and *, and expanding a path pattern into the
 * files it names.
 */
package com.obdelio.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GlobTest
{
    @Test
    void matchesPatterns()
    {
        // The parentheses are plain characters; ? matches exactly one character, [a-c] one
        // character of the range, and * any run.
        GlobMatcher m = new GlobMatcher("img?_[a-c]*.p(n)g", false);
        assertTrue(m.matches("img1_b.p(n)g"));
        assertTrue(m.matches("img2_cXY.p(n)g"));
        assertFalse(m.matches("img1_d.p(n)g"));
        // 12 is two characters, where ? allows only one.
        assertFalse(m.matches("img12_a.p(n)g"));

        // [!a] negates the set, so a name starting with a is rejected.
        assertTrue(new GlobMatcher("[!a]*", false).matches("b"));
        assertFalse(new GlobMatcher("[!a]*", false).matches("abc"));

        assertTrue(GlobMatcher.containsGlobChar("/tmp/*.xml", false));
        // With true the backslash escapes the star, so no glob character is left.
        assertFalse(GlobMatcher.containsGlobChar("/tmp/\\*.xml", true));
    }

    @Test
    void expandsFilePaths(@TempDir Path dir)
        throws IOException
    {
        for (String path : new String[] { "a/x.png", "a/y.gif", "b/z.png", "c.png" }) {
            Path p = dir.resolve(path);
            Files.createDirectories(p.getParent());
            Files.createFile(p);
        }
        File base = dir.toFile();

        // A wildcard may stand for a folder; y.gif and the top-level c.png are not matched.
        File[] files = GlobFilter.glob(GlobFilter.resolve("*/*.png", base, true));
        assertArrayEquals(new File[] { new File(base, "a/x.png"), new File(base, "b/z.png") },
                          files);

        File resolved = GlobFilter.resolve("a/../b/./*.png", base, true);
        assertArrayEquals(new File[] { new File(base, "b/z.png") }, GlobFilter.glob(resolved));
        // When nothing matches, the result is an empty array, not null.
        assertArrayEquals(new File[0], GlobFilter.glob(new File(base, "*.txt")));
    }
}
