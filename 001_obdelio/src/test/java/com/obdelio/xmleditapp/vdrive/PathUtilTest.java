/*
 * Checks the helpers for absolute, slash-separated drive paths. It covers splitting a path into
 * parent, name and extension, and resolve and normalize, which reject a relative base or climbing
 * above the root. It also covers converting paths to and from URIs under a root URI, with
 * percent-encoding.
 */
package com.obdelio.xmleditapp.vdrive;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;

import org.junit.jupiter.api.Test;

class PathUtilTest {
    @Test
    void splitsPaths() {
        assertEquals("/a", PathUtil.getParent("/a/b.xml"));
        assertEquals("/", PathUtil.getParent("/a"));
        assertNull(PathUtil.getParent("/"));
        assertEquals("b.xml", PathUtil.getName("/a/b.xml"));
        assertEquals("gz", PathUtil.getExtension("/a/b.tar.gz"));
        // A name whose only dot is its first character has no extension.
        assertNull(PathUtil.getExtension("/a/.profile"));
    }

    @Test
    void joinsAndNormalizesPaths() {
        assertEquals("/a/b/c", PathUtil.resolve("/a", "b/c/"));
        assertEquals("/x", PathUtil.resolve("/", "x"));
        // An absolute second argument replaces the base.
        assertEquals("/y", PathUtil.resolve("/a", "/y"));
        assertEquals("/a/c", PathUtil.normalize("/a/./b/../c"));
        assertThrows(IllegalArgumentException.class, () -> PathUtil.resolve("a", "b"));
        assertThrows(IllegalArgumentException.class, () -> PathUtil.normalize("/a/../.."));
    }

    @Test
    void convertsPathsToURIsAndBack() {
        URI root = URI.create("ftp://host/dav/");
        // Passing true yields a trailing slash. The space is encoded as %20 and "%" as %25, and
        // fromURI decodes both back.
        URI uri = PathUtil.toURI("/a b/c%d", true, root);
        assertEquals("ftp://host/dav/a%20b/c%25d/", uri.toString());
        assertEquals("/a b/c%d", PathUtil.fromURI(uri, root));
        assertEquals("/", PathUtil.fromURI(root, root));
        // A URI on another host, or outside the root's path, has no path on this drive and gives
        // null.
        assertNull(PathUtil.fromURI(URI.create("ftp://other/dav/a"), root));
        assertNull(PathUtil.fromURI(URI.create("ftp://host/elsewhere"), root));
    }
}
