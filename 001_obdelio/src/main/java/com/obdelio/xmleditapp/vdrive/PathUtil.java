package com.obdelio.xmleditapp.vdrive;

import com.obdelio.util.URIComponent;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Operations on drive paths. A drive path is absolute, uses '/' as its separator, is not
 * percent-encoded and has no trailing '/', except the root folder, which is "/". A drive path
 * becomes a URI when resolved against the root URI of its drive, which ends with '/'.
 */
public final class PathUtil {
    private PathUtil() {}

    /**
     * Returns the parent folder of path, or null for "/". For example, "/a/b" gives "/a" and
     * "/a" gives "/".
     */
    public static String getParent(String path) {
        if (path == null || "/".equals(path)) {
            return null;
        }
        int slash = path.lastIndexOf('/');
        if (slash < 0) {
            return null;
        }
        return (slash == 0) ? "/" : path.substring(0, slash);
    }

    /**
     * Returns the last part of path: "/a/b.xml" gives "b.xml" and "/" gives "".
     */
    public static String getName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Returns the extension of the last part of path, without the dot, or null when it has none.
     * For example, "/a/b.tar.gz" gives "gz"; ".profile" has no extension.
     */
    public static String getExtension(String path) {
        String name = getName(path);
        int dot = name.lastIndexOf('.');
        return (dot <= 0 || dot == name.length() - 1) ? null : name.substring(dot + 1);
    }

    /**
     * Resolves name against folder dir. An absolute name is returned as is. For example, "/a" and
     * "b/c" give "/a/b/c". The result has no trailing '/', but is not normalized.
     *
     * @throws IllegalArgumentException if dir is not absolute or name is empty
     */
    public static String resolve(String dir, String name) {
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException("empty name");
        }
        String path;
        if (name.startsWith("/")) {
            path = name;
        } else {
            if (dir == null || !dir.startsWith("/")) {
                throw new IllegalArgumentException("'" + dir + "', not an absolute path");
            }
            path = dir.endsWith("/") ? dir + name : dir + "/" + name;
        }
        return trimTrailingSlash(path);
    }

    private static String trimTrailingSlash(String path) {
        int end = path.length();
        while (end > 1 && path.charAt(end - 1) == '/') {
            --end;
        }
        return path.substring(0, end);
    }

    /**
     * Removes empty, "." and ".." parts from absolute path. For example, "/a/./b/../c" gives
     * "/a/c".
     *
     * @throws IllegalArgumentException if path is not absolute or climbs above "/"
     */
    public static String normalize(String path) {
        if (path == null || !path.startsWith("/")) {
            throw new IllegalArgumentException("'" + path + "', not an absolute path");
        }
        StringBuilder buf = new StringBuilder();
        for (String part : path.split("/")) {
            if (part.length() == 0 || ".".equals(part)) {
                continue;
            }
            if ("..".equals(part)) {
                int slash = buf.lastIndexOf("/");
                if (slash < 0) {
                    throw new IllegalArgumentException("'" + path + "', climbs above '/'");
                }
                buf.setLength(slash);
            } else {
                buf.append('/');
                buf.append(part);
            }
        }
        return (buf.length() == 0) ? "/" : buf.toString();
    }

    /**
     * Returns the URI of path in the drive having root URI rootURI. A folder gets a trailing '/'.
     * For example, "/a b/c", false and "ftp://host/" give "ftp://host/a%20b/c".
     *
     * @throws IllegalArgumentException if path is not absolute
     */
    public static URI toURI(String path, boolean isDirectory, URI rootURI) {
        if (path == null || !path.startsWith("/")) {
            throw new IllegalArgumentException("'" + path + "', not an absolute path");
        }
        String relative = path.substring(1);
        if (isDirectory && relative.length() > 0 && !relative.endsWith("/")) {
            relative += "/";
        }
        try {
            String quoted = new URI(null, null, relative, null).getRawPath();
            String root = rootURI.toString();
            if (!root.endsWith("/")) {
                root += "/";
            }
            return new URI(root + quoted);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public static URL toURL(String path, boolean isDirectory, URI rootURI) {
        try {
            return toURI(path, isDirectory, rootURI).toURL();
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Same as {@code toURL(path, false, rootURI)}.
     */
    public static URL toURL(String path, URI rootURI) {
        return toURL(path, false, rootURI);
    }

    /**
     * The inverse of {@link #toURI}: returns the drive path of uri, or null when uri is not
     * found under rootURI.
     */
    public static String fromURI(URI uri, URI rootURI) {
        if (uri == null || rootURI == null ||
            !equalsIgnoreCase(uri.getScheme(), rootURI.getScheme()) ||
            !equalsIgnoreCase(uri.getRawAuthority(), rootURI.getRawAuthority())) {
            return null;
        }
        String rootPath = rootURI.getRawPath();
        String rawPath = uri.getRawPath();
        if (rootPath == null || rawPath == null) {
            return null;
        }
        if (!rootPath.endsWith("/")) {
            rootPath += "/";
        }
        if (!(rawPath + "/").startsWith(rootPath)) {
            return null;
        }
        String relative = (rawPath.length() < rootPath.length()) ?
            "" : URIComponent.decode(rawPath.substring(rootPath.length()));
        return trimTrailingSlash("/" + relative);
    }

    private static boolean equalsIgnoreCase(String s1, String s2) {
        return (s1 == null) ? (s2 == null) : s1.equalsIgnoreCase(s2);
    }
}
