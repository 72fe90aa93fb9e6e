package com.obdelio.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.Comparator;

/**
 * Helpers working on URLs: creation, conversion to and from files,
 * path components, labels and loading.
 */
public final class URLUtil {
    private URLUtil() {}

    /**
     * An empty array of URLs.
     */
    public static final URL[] EMPTY_LIST = new URL[0];

    /**
     * Compares URLs by their external forms.
     */
    public static final Comparator<URL> COMPARATOR = new Comparator<URL>() {
        public int compare(URL u1, URL u2) {
            return u1.toExternalForm().compareTo(u2.toExternalForm());
        }
    };

    // -----------------------------------------------------------------------
    // Creation
    // -----------------------------------------------------------------------

    /**
     * Same as <code>new URL(spec)</code>.
     */
    public static URL newURL(String spec)
        throws MalformedURLException {
        return new URL(spec);
    }

    /**
     * Same as <code>new URL(base, spec)</code>; a null base is allowed.
     */
    public static URL newURL(URL base, String spec)
        throws MalformedURLException {
        return new URL(base, spec);
    }

    /**
     * Same as <code>new URL(protocol, host, port, file)</code>.
     */
    public static URL newURL(String protocol, String host, int port, String file)
        throws MalformedURLException {
        return new URL(protocol, host, port, file);
    }

    /**
     * Creates an absolute URL from a spec, quoting the characters (such as
     * spaces) which may not appear in a URL.
     *
     * @exception MalformedURLException if spec is not an absolute URL
     */
    public static URL createURL(String spec)
        throws MalformedURLException {
        return createURL(null, spec);
    }

    /**
     * Resolves a spec, possibly relative, against a base URL (which may be
     * null), quoting the characters which may not appear in a URL.
     *
     * @exception MalformedURLException if the result is not a valid
     * absolute URL
     */
    public static URL createURL(URL base, String spec)
        throws MalformedURLException {
        if (spec == null) {
            throw new MalformedURLException("null URL");
        }
        String quoted = quoteIllegalChars(spec.trim());
        return new URL(base, quoted);
    }

    private static String quoteIllegalChars(String spec) {
        StringBuilder buffer = null;
        int length = spec.length();
        for (int i = 0; i < length; ++i) {
            char c = spec.charAt(i);
            if (c <= ' ' || c >= 127 || "\"<>\\^`{|}".indexOf(c) >= 0) {
                if (buffer == null) {
                    buffer = new StringBuilder(spec.substring(0, i));
                }
                if (c == '\\') {
                    buffer.append('/');
                } else {
                    int end = i + 1;
                    if (Character.isHighSurrogate(c) && end < length) {
                        ++end;
                    }
                    buffer.append(URIComponent.encode(spec.substring(i, end)));
                    i = end - 1;
                }
            } else if (buffer != null) {
                buffer.append(c);
            }
        }
        return (buffer == null)? spec : buffer.toString();
    }

    private static boolean hasScheme(String s) {
        int colon = s.indexOf(':');
        // A single letter followed by a colon is a Windows drive.
        if (colon < 2) {
            return false;
        }
        for (int i = 0; i < colon; ++i) {
            char c = s.charAt(i);
            if (!(Character.isLetterOrDigit(c) || c == '+' || c == '-' ||
                  c == '.') || c >= 128) {
                return false;
            }
        }
        return Character.isLetter(s.charAt(0));
    }

    /**
     * Same as <code>urlOrFile(location, false, true, null)</code>.
     */
    public static URL urlOrFile(String location) {
        return urlOrFile(location, false, true, null);
    }

    /**
     * Same as <code>urlOrFile(location, mustExist, dirAllowed, null)</code>.
     */
    public static URL urlOrFile(String location, boolean mustExist,
                                boolean dirAllowed) {
        return urlOrFile(location, mustExist, dirAllowed, null);
    }

    /**
     * Converts a string which is either an absolute URL or a file name to
     * a URL.
     * <p>A string having a scheme is parsed as a URL. Otherwise it is a
     * file name: a relative one is resolved against <code>baseURL</code>
     * when it is not null, else against the current working directory.
     *
     * @param location URL or file name
     * @param mustExist if true, a file which does not exist gives null
     * @param dirAllowed if false, a directory gives null
     * @param baseURL against which relative names are resolved; may be null
     * @return the URL or null if <code>location</code> cannot be converted
     * or does not pass the above checks
     */
    public static URL urlOrFile(String location, boolean mustExist,
                                boolean dirAllowed, URL baseURL) {
        if (location == null) {
            return null;
        }
        location = location.trim();
        if (location.length() == 0) {
            return null;
        }

        URL url = null;
        if (hasScheme(location)) {
            try {
                url = createURL(baseURL, location);
            } catch (MalformedURLException e) {
                return null;
            }
        } else {
            File file = new File(location);
            if (file.isAbsolute() || baseURL == null) {
                url = FileUtil.fileToURL(file);
            } else {
                String path = location.replace(File.separatorChar, '/');
                try {
                    url = new URL(baseURL, URIComponent.quoteFullPath(path));
                } catch (MalformedURLException e) {
                    return null;
                }
            }
        }

        File file = urlToFile(url);
        if (file != null) {
            if (mustExist && !file.exists()) {
                return null;
            }
            if (!dirAllowed && file.isDirectory()) {
                return null;
            }
        }
        return url;
    }

    // -----------------------------------------------------------------------
    // Conversion
    // -----------------------------------------------------------------------

    /**
     * Returns true if the URL has the "file" protocol.
     */
    public static boolean isFileURL(URL url) {
        return "file".equals(url.getProtocol());
    }

    /**
     * Returns true if the URL has the "data" protocol.
     */
    public static boolean isDataURL(URL url) {
        return "data".equals(url.getProtocol());
    }

    /**
     * Returns the file designated by a "file" URL; null for any other URL
     * or for a file URL having a query or a host.
     */
    public static File urlToFile(URL url) {
        if (url == null || !isFileURL(url) || url.getQuery() != null) {
            return null;
        }
        String host = url.getHost();
        String path = URIComponent.decode(url.getPath());
        if (host != null && host.length() > 0 && !"localhost".equals(host)) {
            // UNC path.
            path = "//" + host + path;
        }
        if (File.separatorChar == '\\') {
            if (path.length() > 2 && path.charAt(0) == '/' &&
                path.charAt(2) == ':') {
                path = path.substring(1);
            }
            path = path.replace('/', '\\');
        }
        return new File(path);
    }

    /**
     * Converts a URL to a URI, quoting what needs to be; null if the URL
     * cannot be converted.
     */
    public static URI urlToURI(URL url) {
        try {
            return url.toURI();
        } catch (URISyntaxException e) {
            try {
                return new URI(quoteIllegalChars(url.toExternalForm()));
            } catch (URISyntaxException e2) {
                return null;
            }
        }
    }

    /**
     * Returns a label for the URL suitable for messages: the file name of
     * a "file" URL, otherwise its external form.
     */
    public static String toLabel(URL url) {
        if (url == null) {
            return "???";
        }
        File file = urlToFile(url);
        return (file != null)? file.getPath() : url.toExternalForm();
    }

    /**
     * Same as {@link #toLabel} but abbreviated to about
     * <code>maxLength</code> characters.
     */
    public static String toShortLabel(URL url, int maxLength) {
        return shorten(toLabel(url), maxLength);
    }

    /**
     * Returns the form of the URL shown to the user: the file name of a
     * "file" URL, otherwise its external form with %XX escapes decoded.
     */
    public static String toDisplayForm(URL url) {
        if (url == null) {
            return "???";
        }
        File file = urlToFile(url);
        if (file != null) {
            return file.getPath();
        }
        String s = url.toExternalForm();
        return isDataURL(url)? s : URIComponent.decode(s);
    }

    /**
     * Same as {@link #toDisplayForm} but abbreviated to about
     * <code>maxLength</code> characters.
     */
    public static String toShortDisplayForm(URL url, int maxLength) {
        return shorten(toDisplayForm(url), maxLength);
    }

    private static String shorten(String s, int maxLength) {
        if (maxLength < 5 || s.length() <= maxLength) {
            return s;
        }
        int head = (maxLength - 3) / 2;
        int tail = maxLength - 3 - head;
        return s.substring(0, head) + "..." + s.substring(s.length() - tail);
    }

    // -----------------------------------------------------------------------
    // Components
    // -----------------------------------------------------------------------

    /**
     * Returns the quoted last segment of the path of a URL; null if there
     * is none.
     */
    public static String getRawBaseName(URL url) {
        return URIComponent.getRawBaseName(url.getPath());
    }

    /**
     * Returns the decoded last segment of the path of a URL; null if there
     * is none.
     */
    public static String getBaseName(URL url) {
        return URIComponent.getBaseName(url.getPath());
    }

    /**
     * Returns the quoted extension of a URL; null if it has none.
     */
    public static String getRawExtension(URL url) {
        return URIComponent.getRawExtension(url.getPath());
    }

    /**
     * Returns the quoted extension of a URL given as a string; null if it
     * has none.
     */
    public static String getRawExtension(String url) {
        return URIComponent.getRawExtension(url);
    }

    /**
     * Returns the decoded extension of a URL; null if it has none.
     */
    public static String getExtension(URL url) {
        return URIComponent.getExtension(url.getPath());
    }

    /**
     * Returns the URL with its extension replaced by the given quoted one;
     * null removes the extension.
     */
    public static URL setRawExtension(URL url, String extension) {
        return withPath(url, URIComponent.setRawExtension(url.getPath(),
                                                          extension));
    }

    /**
     * Returns the URL, given as a string, with its extension replaced by
     * the given quoted one; null removes the extension.
     */
    public static String setRawExtension(String url, String extension) {
        return URIComponent.setRawExtension(url, extension);
    }

    /**
     * Returns the URL with its extension replaced by the given unquoted
     * one; null removes the extension.
     */
    public static URL setExtension(URL url, String extension) {
        return setRawExtension(url, URIComponent.quotePath(extension));
    }

    private static URL withPath(URL url, String path) {
        StringBuilder buffer = new StringBuilder();
        buffer.append(url.getProtocol()).append(':');
        String authority = url.getAuthority();
        if (authority != null) {
            buffer.append("//").append(authority);
        }
        buffer.append(path);
        if (url.getQuery() != null) {
            buffer.append('?').append(url.getQuery());
        }
        if (url.getRef() != null) {
            buffer.append('#').append(url.getRef());
        }
        try {
            return new URL(buffer.toString());
        } catch (MalformedURLException cannotHappen) {
            throw new IllegalArgumentException(cannotHappen);
        }
    }

    /**
     * Returns the decoded fragment of a URL; null if it has none.
     */
    public static String getFragment(URL url) {
        return URIComponent.decode(url.getRef());
    }

    /**
     * Returns the URL with its fragment replaced by the given quoted one;
     * null removes the fragment.
     */
    public static URL setRawFragment(URL url, String fragment) {
        String s = URIComponent.setRawFragment(url.toExternalForm(), fragment);
        try {
            return new URL(s);
        } catch (MalformedURLException cannotHappen) {
            throw new IllegalArgumentException(cannotHappen);
        }
    }

    /**
     * Returns the URL with its fragment replaced by the given unquoted
     * one; null removes the fragment.
     */
    public static URL setFragment(URL url, String fragment) {
        return setRawFragment(url, URIComponent.quoteFragment(fragment));
    }

    /**
     * Returns the URL of the directory containing the resource; null if
     * the URL has no parent (its path is "/" or empty).
     */
    public static URL getParent(URL url) {
        String path = url.getPath();
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        int slash = path.lastIndexOf('/');
        if (slash < 0 || path.length() == 0) {
            return null;
        }
        URL parent = withPath(url, path.substring(0, slash + 1));
        return setRawFragment(stripQuery(parent), null);
    }

    private static URL stripQuery(URL url) {
        if (url.getQuery() == null) {
            return url;
        }
        String s = url.toExternalForm();
        int pos = s.indexOf('?');
        try {
            return new URL(s.substring(0, pos));
        } catch (MalformedURLException cannotHappen) {
            throw new IllegalArgumentException(cannotHappen);
        }
    }

    /**
     * Returns the root of a URL: its protocol and authority followed by
     * "/".
     */
    public static URL getRoot(URL url) {
        URL root = withPath(url, "/");
        return setRawFragment(stripQuery(root), null);
    }

    /**
     * Returns true if both URLs have the same protocol and authority (and
     * the same drive for Windows file URLs).
     */
    public static boolean sameRoot(URL url1, URL url2) {
        if (!url1.getProtocol().equals(url2.getProtocol()) ||
            !equalsIgnoreCase(url1.getAuthority(), url2.getAuthority())) {
            return false;
        }
        return equalsIgnoreCase(drive(url1.getPath()), drive(url2.getPath()));
    }

    private static boolean equalsIgnoreCase(String s1, String s2) {
        return (s1 == null || s1.length() == 0)?
            (s2 == null || s2.length() == 0) : s1.equalsIgnoreCase(s2);
    }

    private static String drive(String path) {
        if (path.length() >= 3 && path.charAt(0) == '/' &&
            path.charAt(2) == ':' && Character.isLetter(path.charAt(1))) {
            return path.substring(1, 3);
        }
        return null;
    }

    /**
     * Returns true if <code>ancestor</code> is a directory URL containing,
     * directly or not, <code>url</code>.
     */
    public static boolean isAncestorOf(URL ancestor, URL url) {
        if (ancestor == null || url == null || !sameRoot(ancestor, url)) {
            return false;
        }
        String path = ancestor.getPath();
        if (!path.endsWith("/")) {
            path += "/";
        }
        String other = url.getPath();
        return other.startsWith(path) && other.length() > path.length();
    }

    /**
     * Returns the quoted path (possibly followed by query and fragment) of
     * <code>url</code> relative to <code>baseURL</code>. Returns the
     * external form of <code>url</code> when both do not have the same
     * root.
     */
    public static String getRawRelativePath(URL url, URL baseURL) {
        if (baseURL == null || !sameRoot(url, baseURL)) {
            return url.toExternalForm();
        }
        String suffix = "";
        if (url.getQuery() != null) {
            suffix += "?" + url.getQuery();
        }
        if (url.getRef() != null) {
            suffix += "#" + url.getRef();
        }

        String path = url.getPath();
        String basePath = baseURL.getPath();
        if (path.equals(basePath) && url.getQuery() == null &&
            url.getRef() != null) {
            return suffix;
        }

        String[] segments = path.split("/", -1);
        String[] baseSegments = basePath.split("/", -1);
        // The last base segment is a file name (or "" for a directory).
        int baseDirCount = baseSegments.length - 1;
        int common = 0;
        boolean ignoreCase = isFileURL(url) && File.separatorChar == '\\';
        while (common < baseDirCount && common < segments.length - 1 &&
               (ignoreCase?
                segments[common].equalsIgnoreCase(baseSegments[common]) :
                segments[common].equals(baseSegments[common]))) {
            ++common;
        }
        if (common == 0) {
            return path + suffix;
        }

        StringBuilder buffer = new StringBuilder();
        for (int i = common; i < baseDirCount; ++i) {
            buffer.append("../");
        }
        for (int i = common; i < segments.length; ++i) {
            buffer.append(segments[i]);
            if (i < segments.length - 1) {
                buffer.append('/');
            }
        }
        if (buffer.length() == 0) {
            buffer.append("./");
        }
        return buffer.toString() + suffix;
    }

    /**
     * Returns the media type of a content type, that is, its lower-case
     * "type/subtype" part without parameters; null for null.
     */
    public static String contentTypeToMedia(String contentType) {
        if (contentType == null) {
            return null;
        }
        int semi = contentType.indexOf(';');
        if (semi >= 0) {
            contentType = contentType.substring(0, semi);
        }
        return contentType.trim().toLowerCase();
    }

    // -----------------------------------------------------------------------
    // Access
    // -----------------------------------------------------------------------

    /**
     * Opens a connection to the URL which does not use caches.
     */
    public static URLConnection openConnectionNoCache(URL url)
        throws IOException {
        URLConnection connection = url.openConnection();
        connection.setUseCaches(false);
        return connection;
    }

    /**
     * Opens a stream reading the URL without using caches.
     */
    public static InputStream openStreamNoCache(URL url)
        throws IOException {
        return openConnectionNoCache(url).getInputStream();
    }

    /**
     * Opens a stream reading the URL, using caches if any.
     */
    public static InputStream openStreamUseCache(URL url)
        throws IOException {
        URLConnection connection = url.openConnection();
        connection.setUseCaches(true);
        return connection.getInputStream();
    }

    /**
     * Checks an HTTP connection: follows redirects (also from HTTP to
     * HTTPS) and fails on an error status. Other connections are returned
     * as is.
     *
     * @param secureConnectionOnly if true, a non-HTTPS HTTP connection is
     * refused
     * @return the connection to be used, possibly a new one after a
     * redirect
     * @exception IOException if the connection is refused or fails
     */
    public static URLConnection checkHttpConnection(URLConnection connection,
                                                    boolean secureConnectionOnly)
        throws IOException {
        for (int redirects = 0; ; ++redirects) {
            if (!(connection instanceof HttpURLConnection)) {
                return connection;
            }
            HttpURLConnection http = (HttpURLConnection) connection;
            URL url = http.getURL();
            if (secureConnectionOnly && !"https".equals(url.getProtocol())) {
                throw new IOException("'" + url + "' is not a secure URL");
            }
            int status = http.getResponseCode();
            if (status >= 300 && status < 400 && redirects < 10) {
                String location = http.getHeaderField("Location");
                if (location != null) {
                    URLConnection next = new URL(url, location).openConnection();
                    next.setUseCaches(connection.getUseCaches());
                    next.setConnectTimeout(connection.getConnectTimeout());
                    next.setReadTimeout(connection.getReadTimeout());
                    http.disconnect();
                    connection = next;
                    continue;
                }
            }
            if (status < 200 || status >= 300) {
                throw new IOException("'" + url + "': HTTP status " + status +
                                      " (" + http.getResponseMessage() + ")");
            }
            return connection;
        }
    }

    /**
     * Opens a connection to the URL, checked by {@link #checkHttpConnection}.
     *
     * @param timeout if non-negative, connect and read timeout in
     * milliseconds
     */
    static URLConnection openConnection(URL url, boolean noCache, int timeout)
        throws IOException {
        URLConnection connection = url.openConnection();
        connection.setUseCaches(!noCache);
        if (timeout >= 0) {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
        }
        return checkHttpConnection(connection, false);
    }

    /**
     * Returns true if the resource designated by the URL exists.
     */
    public static boolean exists(URL url) {
        return exists(url, true, -1);
    }

    /**
     * Returns true if the resource designated by the URL exists, that is,
     * can be read.
     *
     * @param close unused for files; for other URLs, whether the
     * connection is closed once checked
     * @param timeout if non-negative, connect and read timeout in
     * milliseconds
     */
    public static boolean exists(URL url, boolean close, int timeout) {
        if (url == null) {
            return false;
        }
        File file = urlToFile(url);
        if (file != null) {
            return file.exists();
        }
        try {
            URLConnection connection = openConnection(url, true, timeout);
            InputStream in = connection.getInputStream();
            if (close) {
                in.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the last modification date of the resource; 0 if unknown.
     */
    public static long lastModified(URL url) {
        File file = urlToFile(url);
        if (file != null) {
            return file.lastModified();
        }
        try {
            URLConnection connection = openConnectionNoCache(url);
            long date = connection.getLastModified();
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            } else {
                connection.getInputStream().close();
            }
            return date;
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Loads the contents of the URL.
     */
    public static byte[] loadBytes(URL url)
        throws IOException {
        return loadBytes(url, true, -1);
    }

    private static byte[] loadBytes(URL url, boolean noCache, int timeout)
        throws IOException {
        return FileUtil.loadBytes(openConnection(url, noCache, timeout).getInputStream());
    }

    /**
     * Loads the contents of the URL as text using the platform default
     * encoding.
     */
    public static String loadString(URL url)
        throws IOException {
        return loadString(url, null);
    }

    /**
     * Loads the contents of the URL as text in the given encoding (null
     * means the platform default).
     */
    public static String loadString(URL url, String encoding)
        throws IOException {
        return loadString(url, encoding, true, -1);
    }

    /**
     * Loads the contents of the URL as text.
     *
     * @param encoding the encoding; null means the platform default
     * @param noCache if true, caches are not used
     * @param timeout if non-negative, connect and read timeout in
     * milliseconds
     */
    public static String loadString(URL url, String encoding,
                                    boolean noCache, int timeout)
        throws IOException {
        byte[] bytes = loadBytes(url, noCache, timeout);
        Charset charset = (encoding == null)? Charset.defaultCharset() :
            Charset.forName(encoding);
        return new String(bytes, charset);
    }
}
