/*
 * A small WebDAV client written for DAVDrive (the maker's WebDAV library is not on Maven
 * Central): PROPFIND, PROPPATCH, GET, PUT, DELETE, MKCOL, COPY, MOVE, LOCK and UNLOCK over
 * java.net.http.HttpClient (HttpURLConnection refuses the WebDAV methods). Paths are the
 * decoded paths of the server, percent-encoded on the wire with the URI encoding of the
 * settings. The locks that this client holds are sent back in an If header.
 */
package com.obdelio.davclient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.Authenticator;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.obdelio.util.XMLText;

public final class DAVClient
{
    public static final class Settings
    {
        /** "UTF-8" or "ISO-8859-1": the charset of the percent-encoded paths. */
        public final String uriEncoding;
        /** When true, If headers hold untagged lists: "(&lt;token&gt;)" without the resource. */
        public final boolean simpleRefs;
        /** Null means no limit. */
        public final Duration connectTimeout;
        /** Null means no limit. */
        public final Duration readTimeout;
        /** When false, any HTTPS server certificate and host name are accepted. */
        public final boolean validateServer;

        public Settings(String uriEncoding, boolean simpleRefs, Duration connectTimeout,
                        Duration readTimeout, boolean validateServer)
        {
            this.uriEncoding = uriEncoding;
            this.simpleRefs = simpleRefs;
            this.connectTimeout = connectTimeout;
            this.readTimeout = readTimeout;
            this.validateServer = validateServer;
        }
    }

    private final String origin;
    private final Settings settings;
    private final Charset charset;
    private final HttpClient client;
    private final String topCollectionPath;
    private final String[] topCollectionFeatures;
    /** The locks held by this client, by resource path. */
    private final Map<String, Lock> locks = new LinkedHashMap<String, Lock>();
    private boolean trace;

    /**
     * Finds the top collection: the highest collection above path, path included, whose
     * OPTIONS response has a DAV header.
     */
    public DAVClient(String scheme, String host, int port, String path, Settings settings)
        throws DAVException, IOException
    {
        this.origin = scheme + "://" + ((host.indexOf(':') >= 0) ? "[" + host + "]" : host) +
            ((port > 0) ? ":" + port : "");
        this.settings = settings;
        this.charset = Charset.forName(settings.uriEncoding);

        HttpClient.Builder builder = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NEVER);
        if (settings.connectTimeout != null) {
            builder.connectTimeout(settings.connectTimeout);
        }
        if (Authenticator.getDefault() != null) {
            builder.authenticator(Authenticator.getDefault());
        }
        if (!settings.validateServer) {
            builder.sslContext(trustAllContext());
        }
        client = builder.build();

        if (path == null || path.length() == 0) {
            path = "/";
        }
        // The last segment may name a collection given without its final slash.
        String dir = path.endsWith("/") ? path : path + "/";
        String top = null;
        String[] features = null;
        int status = 0;
        for (int i = dir.indexOf('/'); i >= 0 && top == null; i = dir.indexOf('/', i + 1)) {
            String candidate = dir.substring(0, i + 1);
            HttpResponse<byte[]> response = send("OPTIONS", candidate, null, null);
            status = response.statusCode();
            List<String> dav = response.headers().allValues("DAV");
            if (status / 100 == 2 && !dav.isEmpty()) {
                top = candidate;
                features = String.join(",", dav).split(",");
                for (int j = 0; j < features.length; ++j) {
                    features[j] = features[j].trim();
                }
            }
        }
        if (top == null) {
            throw new DAVException("no WebDAV collection at " + origin + dir,
                                   new DAVException.Error(status, null, "no DAV header"));
        }
        topCollectionPath = top;
        topCollectionFeatures = features;
    }

    private static SSLContext trustAllContext()
        throws IOException
    {
        TrustManager trustAll = new X509ExtendedTrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {}
            public void checkServerTrusted(X509Certificate[] chain, String authType) {}
            public void checkClientTrusted(X509Certificate[] chain, String authType,
                                           Socket socket) {}
            public void checkServerTrusted(X509Certificate[] chain, String authType,
                                           Socket socket) {}
            public void checkClientTrusted(X509Certificate[] chain, String authType,
                                           SSLEngine engine) {}
            public void checkServerTrusted(X509Certificate[] chain, String authType,
                                           SSLEngine engine) {}
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] { trustAll }, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /**
     * When on, each request and the status of its response are printed on System.err.
     */
    public void setTrace(boolean trace)
    {
        this.trace = trace;
    }

    /**
     * Ends with "/".
     */
    public String getTopCollectionPath()
    {
        return topCollectionPath;
    }

    /**
     * The compliance classes of the DAV header of the top collection, e.g. "1", "2".
     */
    public String[] getTopCollectionFeatures()
    {
        return topCollectionFeatures;
    }

    public synchronized Lock[] getAllLocks()
    {
        return locks.values().toArray(new Lock[locks.size()]);
    }

    public synchronized void putAllLocks(Lock[] allLocks)
    {
        for (Lock lock : allLocks) {
            putLock(lock);
        }
    }

    /**
     * Makes this client hold lock, so its token goes with the requests on its resource.
     */
    public synchronized void putLock(Lock lock)
    {
        locks.put(lock.resource, lock);
    }

    /**
     * Forgets the locks; they stay on the server until they time out or are unlocked.
     */
    public synchronized void dispose()
    {
        locks.clear();
    }

    // -----------------------------------------------------------------------
    // Properties
    // -----------------------------------------------------------------------

    /**
     * Lists the given properties of path (depth 0) or also of its members (depth 1). A property
     * missing from a resource (404) is left out when omitMissing is true, and is an error
     * otherwise. A resource that does not exist gives an error 404 with no property.
     */
    public PropertyList[] propfind(String path, QName[] names, int depth, boolean omitMissing)
        throws DAVException, IOException
    {
        StringBuilder body = new StringBuilder(
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<D:propfind xmlns:D=\"DAV:\"><D:prop>");
        for (QName name : names) {
            appendEmptyElement(name, body);
        }
        body.append("</D:prop></D:propfind>");

        Map<String, String> headers = new LinkedHashMap<String, String>();
        headers.put("Depth", Integer.toString(depth));
        HttpResponse<byte[]> response = send("PROPFIND", path, headers, xmlBody(body));
        if (response.statusCode() != 207) {
            throw failure("PROPFIND", path, response);
        }

        List<DAVException.Error> errors = new ArrayList<DAVException.Error>();
        List<PropertyList> lists = new ArrayList<PropertyList>();
        List<Element> responses = children(parse(response), "response");
        for (Element resp : responses) {
            String resource = decodeHref(text(child(resp, "href")));
            int status = status(child(resp, "status"));
            if (status / 100 != 2 && status != 0) {
                if (responses.size() == 1) {
                    errors.add(new DAVException.Error(status, null, resource));
                }
                continue;
            }

            Map<QName, Object> found = new LinkedHashMap<QName, Object>();
            for (Element propstat : children(resp, "propstat")) {
                int propStatus = status(child(propstat, "status"));
                for (Element prop : children(child(propstat, "prop"), null)) {
                    QName name = new QName((prop.getNamespaceURI() == null) ? "" :
                                           prop.getNamespaceURI(), prop.getLocalName());
                    if (propStatus / 100 == 2) {
                        found.put(name, value(name, prop, resource));
                    } else if (propStatus != 404 || !omitMissing) {
                        errors.add(new DAVException.Error(propStatus, name, resource));
                    }
                }
            }

            List<Property> properties = new ArrayList<Property>();
            for (QName name : names) {
                if (found.containsKey(name)) {
                    properties.add(new Property(name, found.get(name)));
                }
            }
            lists.add(new PropertyList(resource,
                                       properties.toArray(new Property[properties.size()])));
        }

        if (!errors.isEmpty()) {
            throw new DAVException("PROPFIND " + path,
                                   errors.toArray(new DAVException.Error[errors.size()]));
        }
        return lists.toArray(new PropertyList[lists.size()]);
    }

    /**
     * Sets the given properties (their text is value.toString()); a null value removes the
     * property. When checkEach is true, a property that the server refuses is an error.
     */
    public void proppatch(String path, Property[] properties, boolean checkEach)
        throws DAVException, IOException
    {
        StringBuilder body = new StringBuilder(
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
            "<D:propertyupdate xmlns:D=\"DAV:\">");
        for (Property property : properties) {
            if (property.value == null) {
                body.append("<D:remove><D:prop>");
                appendEmptyElement(property.name, body);
                body.append("</D:prop></D:remove>");
            } else {
                body.append("<D:set><D:prop>");
                appendStartTag(property.name, body);
                XMLText.escapeXML(property.value.toString(), body);
                body.append("</").append(tagName(property.name)).append('>');
                body.append("</D:prop></D:set>");
            }
        }
        body.append("</D:propertyupdate>");

        HttpResponse<byte[]> response = send("PROPPATCH", path, ifHeader(path), xmlBody(body));
        if (response.statusCode() / 100 != 2) {
            throw failure("PROPPATCH", path, response);
        }
        if (checkEach && response.statusCode() == 207) {
            List<DAVException.Error> errors = new ArrayList<DAVException.Error>();
            for (Element resp : children(parse(response), "response")) {
                for (Element propstat : children(resp, "propstat")) {
                    int status = status(child(propstat, "status"));
                    if (status / 100 != 2) {
                        for (Element prop : children(child(propstat, "prop"), null)) {
                            errors.add(new DAVException.Error(status, new QName(
                                (prop.getNamespaceURI() == null) ? "" : prop.getNamespaceURI(),
                                prop.getLocalName()), null));
                        }
                    }
                }
            }
            if (!errors.isEmpty()) {
                throw new DAVException("PROPPATCH " + path,
                                       errors.toArray(new DAVException.Error[errors.size()]));
            }
        }
    }

    private static void appendEmptyElement(QName name, StringBuilder body)
    {
        appendStartTag(name, body);
        body.setLength(body.length() - 1);
        body.append("/>");
    }

    /**
     * Uses prefix "p" bound to the name's namespace; a name in no namespace has no prefix.
     */
    private static void appendStartTag(QName name, StringBuilder body)
    {
        body.append('<').append(tagName(name));
        if (name.getNamespaceURI().length() > 0) {
            body.append(" xmlns:p=\"");
            XMLText.escapeXML(name.getNamespaceURI(), body);
            body.append('"');
        }
        body.append('>');
    }

    private static String tagName(QName name)
    {
        return (name.getNamespaceURI().length() > 0 ? "p:" : "") + name.getLocalPart();
    }

    private Object value(QName name, Element prop, String resource)
    {
        if (Constants.RESOURCETYPE_PROP.equals(name)) {
            return new Resourcetype(child(prop, "collection") != null);
        } else if (Constants.SUPPORTEDLOCK_PROP.equals(name)) {
            boolean shared = false;
            boolean exclusive = false;
            for (Element entry : children(prop, "lockentry")) {
                Element scope = child(entry, "lockscope");
                shared |= (child(scope, "shared") != null);
                exclusive |= (child(scope, "exclusive") != null);
            }
            return new Supportedlock(shared, exclusive);
        } else if (Constants.LOCKDISCOVERY_PROP.equals(name)) {
            List<Element> active = children(prop, "activelock");
            Lock[] list = new Lock[active.size()];
            for (int i = 0; i < list.length; ++i) {
                list[i] = activeLock(active.get(i), resource, null);
            }
            return list;
        } else if (Constants.GETCONTENTLENGTH_PROP.equals(name)) {
            try {
                return Long.valueOf(text(prop));
            } catch (NumberFormatException e) {
                return null;
            }
        } else if (Constants.GETLASTMODIFIED_PROP.equals(name)) {
            try {
                ZonedDateTime time = ZonedDateTime.parse(text(prop),
                                                         DateTimeFormatter.RFC_1123_DATE_TIME);
                return Date.from(time.toInstant());
            } catch (DateTimeParseException e) {
                return null;
            }
        } else {
            return text(prop);
        }
    }

    /**
     * The lock root, when given, names the resource.
     */
    private Lock activeLock(Element activeLock, String resource, String token)
    {
        boolean shared = (child(child(activeLock, "lockscope"), "shared") != null);
        boolean deep = !"0".equals(text(child(activeLock, "depth")));

        Element ownerElement = child(activeLock, "owner");
        String owner = (ownerElement == null) ? null : text(ownerElement);
        if (owner != null && owner.length() == 0) {
            owner = null;
        }

        int timeout = -1;
        String spec = text(child(activeLock, "timeout"));
        if (spec != null && spec.regionMatches(true, 0, "Second-", 0, 7)) {
            try {
                timeout = Integer.parseInt(spec.substring(7).trim());
            } catch (NumberFormatException e) {
                // Taken as infinite.
            }
        }

        String lockToken = text(child(child(activeLock, "locktoken"), "href"));
        if (lockToken == null) {
            lockToken = token;
        }
        String root = text(child(child(activeLock, "lockroot"), "href"));
        if (root != null) {
            resource = decodeHref(root);
        }
        return new Lock(resource, shared, deep, owner, lockToken, timeout);
    }

    // -----------------------------------------------------------------------
    // Resources
    // -----------------------------------------------------------------------

    public Content get(String path)
        throws DAVException, IOException
    {
        HttpResponse<byte[]> response = send("GET", path, null, null);
        if (response.statusCode() / 100 != 2) {
            throw failure("GET", path, response);
        }
        return new ByteContent(response.body(),
                               response.headers().firstValue("Content-Type").orElse(null));
    }

    public void put(String path, Content content)
        throws DAVException, IOException
    {
        byte[] bytes;
        try (InputStream in = content.openContent()) {
            bytes = in.readAllBytes();
        }
        Map<String, String> headers = ifHeader(path);
        if (content.getContentType() != null) {
            headers.put("Content-Type", content.getContentType());
        }
        check("PUT", path, send("PUT", path, headers, bytes));
    }

    public void mkcol(String path)
        throws DAVException, IOException
    {
        check("MKCOL", path, send("MKCOL", path, ifHeader(parent(path)), null));
    }

    public void delete(String path)
        throws DAVException, IOException
    {
        check("DELETE", path, send("DELETE", path, ifHeader(path), null));
        forgetLocks(path);
    }

    public void copy(String path, String destination, boolean overwrite, boolean recursive)
        throws DAVException, IOException
    {
        Map<String, String> headers = ifHeader(destination);
        headers.put("Destination", origin + encodePath(destination));
        headers.put("Overwrite", overwrite ? "T" : "F");
        headers.put("Depth", recursive ? "infinity" : "0");
        check("COPY", path, send("COPY", path, headers, null));
    }

    public void move(String path, String destination, boolean overwrite)
        throws DAVException, IOException
    {
        Map<String, String> headers = ifHeader(path);
        headers.put("Destination", origin + encodePath(destination));
        headers.put("Overwrite", overwrite ? "T" : "F");
        check("MOVE", path, send("MOVE", path, headers, null));
        forgetLocks(path);
    }

    // -----------------------------------------------------------------------
    // Locks
    // -----------------------------------------------------------------------

    /**
     * Takes a write lock on resource; seconds of 0 or less ask for no limit. The lock is then
     * held by this client.
     */
    public Lock lock(String resource, boolean shared, boolean deep, int seconds, String owner)
        throws DAVException, IOException
    {
        StringBuilder body = new StringBuilder(
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<D:lockinfo xmlns:D=\"DAV:\">" +
            "<D:lockscope>" + (shared ? "<D:shared/>" : "<D:exclusive/>") + "</D:lockscope>" +
            "<D:locktype><D:write/></D:locktype>");
        if (owner != null) {
            body.append("<D:owner>");
            XMLText.escapeXML(owner, body);
            body.append("</D:owner>");
        }
        body.append("</D:lockinfo>");

        Map<String, String> headers = new LinkedHashMap<String, String>();
        headers.put("Depth", deep ? "infinity" : "0");
        headers.put("Timeout", (seconds > 0) ? "Second-" + seconds : "Infinite");
        return grantedLock("LOCK", resource, send("LOCK", resource, headers, xmlBody(body)),
                           null);
    }

    /**
     * Refreshes the lock this client holds on path. Returns null when it holds none.
     */
    public Lock relock(String path, int seconds)
        throws DAVException, IOException
    {
        Lock held;
        synchronized (this) {
            held = locks.get(path);
        }
        if (held == null) {
            return null;
        }

        Map<String, String> headers = ifHeader(path);
        headers.put("Timeout", (seconds > 0) ? "Second-" + seconds : "Infinite");
        return grantedLock("LOCK", path, send("LOCK", path, headers, null), held);
    }

    private Lock grantedLock(String method, String resource, HttpResponse<byte[]> response,
                             Lock held)
        throws DAVException, IOException
    {
        if (response.statusCode() / 100 != 2) {
            throw failure(method, resource, response);
        }

        String token = response.headers().firstValue("Lock-Token").orElse(null);
        if (token != null) {
            token = token.trim();
            if (token.startsWith("<") && token.endsWith(">")) {
                token = token.substring(1, token.length() - 1);
            }
        } else if (held != null) {
            token = held.token;
        }

        Lock lock = null;
        Element prop = (response.body().length == 0) ? null : parse(response);
        for (Element active : children(child(prop, "lockdiscovery"), "activelock")) {
            Lock candidate = activeLock(active, resource, token);
            if (lock == null || (token != null && token.equals(candidate.token))) {
                lock = candidate;
            }
        }
        if (lock == null && held != null) {
            lock = held;
        }
        if (lock == null) {
            throw new DAVException(method + " " + resource, new DAVException.Error(
                response.statusCode(), Constants.LOCKDISCOVERY_PROP, "no lock in the response"));
        }

        // The lock is held under the path by which it was asked for.
        lock = new Lock(resource, lock.isShared, lock.isDeep, lock.owner, lock.token,
                        lock.getTimeout());
        putLock(lock);
        return lock;
    }

    /**
     * Releases lock. Returns null when it has no token.
     */
    public Lock unlock(Lock lock)
        throws DAVException, IOException
    {
        if (lock.token == null) {
            return null;
        }
        Map<String, String> headers = new LinkedHashMap<String, String>();
        headers.put("Lock-Token", "<" + lock.token + ">");
        check("UNLOCK", lock.resource, send("UNLOCK", lock.resource, headers, null));
        synchronized (this) {
            locks.remove(lock.resource);
        }
        return lock;
    }

    /**
     * Releases the lock this client holds on path. Returns null when it holds none.
     */
    public Lock unlock(String path)
        throws DAVException, IOException
    {
        Lock held;
        synchronized (this) {
            held = locks.get(path);
        }
        return (held == null) ? null : unlock(held);
    }

    /**
     * The If header that names the tokens of the held locks covering path; none when there are
     * no such locks.
     */
    private synchronized Map<String, String> ifHeader(String path)
    {
        Map<String, String> headers = new LinkedHashMap<String, String>();
        StringBuilder buf = new StringBuilder();
        for (Lock lock : locks.values()) {
            if (lock.token != null && covers(lock, path)) {
                if (buf.length() > 0) {
                    buf.append(' ');
                }
                if (!settings.simpleRefs) {
                    buf.append('<').append(origin).append(encodePath(lock.resource)).append("> ");
                }
                buf.append("(<").append(lock.token).append(">)");
            }
        }
        if (buf.length() > 0) {
            headers.put("If", buf.toString());
        }
        return headers;
    }

    private static boolean covers(Lock lock, String path)
    {
        String root = stripSlash(lock.resource);
        path = stripSlash(path);
        return root.equals(path) || (lock.isDeep && path.startsWith(root + "/"));
    }

    private synchronized void forgetLocks(String path)
    {
        Iterator<Lock> iter = locks.values().iterator();
        while (iter.hasNext()) {
            Lock lock = iter.next();
            String resource = stripSlash(lock.resource);
            String root = stripSlash(path);
            if (resource.equals(root) || resource.startsWith(root + "/")) {
                iter.remove();
            }
        }
    }

    private static String stripSlash(String path)
    {
        return (path.endsWith("/") && path.length() > 1) ?
            path.substring(0, path.length() - 1) : path;
    }

    private static String parent(String path)
    {
        String p = stripSlash(path);
        return p.substring(0, p.lastIndexOf('/') + 1);
    }

    // -----------------------------------------------------------------------
    // HTTP
    // -----------------------------------------------------------------------

    private HttpResponse<byte[]> send(String method, String path, Map<String, String> headers,
                                      byte[] body)
        throws IOException
    {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(origin + encodePath(path)))
            .method(method, (body == null) ? HttpRequest.BodyPublishers.noBody() :
                    HttpRequest.BodyPublishers.ofByteArray(body));
        if (settings.readTimeout != null) {
            builder.timeout(settings.readTimeout);
        }
        boolean contentType = false;
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                builder.header(header.getKey(), header.getValue());
                contentType |= "Content-Type".equals(header.getKey());
            }
        }
        if (body != null && !contentType) {
            builder.header("Content-Type", "application/xml; charset=UTF-8");
        }

        HttpResponse<byte[]> response;
        try {
            response = client.send(builder.build(), HttpResponse.BodyHandlers.ofByteArray());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException(method + " " + path + " interrupted");
        }

        if (trace) {
            System.err.println("DAV: " + method + " " + origin + encodePath(path) +
                               ((headers == null) ? "" : " " + headers) + " -> " +
                               response.statusCode());
        }
        return response;
    }

    private static byte[] xmlBody(StringBuilder body)
    {
        return body.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A 207 (Multi-Status) fails when one of its responses has a failed status.
     */
    private void check(String method, String path, HttpResponse<byte[]> response)
        throws DAVException, IOException
    {
        int status = response.statusCode();
        if (status / 100 != 2) {
            throw failure(method, path, response);
        }
        if (status == 207) {
            List<DAVException.Error> errors = new ArrayList<DAVException.Error>();
            for (Element resp : children(parse(response), "response")) {
                int code = status(child(resp, "status"));
                if (code / 100 != 2) {
                    errors.add(new DAVException.Error(code, null,
                                                      decodeHref(text(child(resp, "href")))));
                }
            }
            if (!errors.isEmpty()) {
                throw new DAVException(method + " " + path,
                                       errors.toArray(new DAVException.Error[errors.size()]));
            }
        }
    }

    private static DAVException failure(String method, String path,
                                        HttpResponse<byte[]> response)
    {
        return new DAVException(method + " " + path,
                                new DAVException.Error(response.statusCode(), null, null));
    }

    private static Element parse(HttpResponse<byte[]> response)
        throws IOException
    {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setExpandEntityReferences(false);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder()
                .parse(new ByteArrayInputStream(response.body())).getDocumentElement();
        } catch (Exception e) {
            throw new IOException("bad WebDAV response: " + e.getMessage(), e);
        }
    }

    /**
     * The child elements of parent in the DAV: namespace named localName; all the child
     * elements when localName is null.
     */
    private static List<Element> children(Element parent, String localName)
    {
        List<Element> list = new ArrayList<Element>();
        if (parent != null) {
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeType() == Node.ELEMENT_NODE &&
                    (localName == null || (Constants.DAV_NS.equals(n.getNamespaceURI()) &&
                                           localName.equals(n.getLocalName())))) {
                    list.add((Element) n);
                }
            }
        }
        return list;
    }

    private static Element child(Element parent, String localName)
    {
        List<Element> list = children(parent, localName);
        return list.isEmpty() ? null : list.get(0);
    }

    private static String text(Element element)
    {
        return (element == null) ? null : element.getTextContent().trim();
    }

    /**
     * "HTTP/1.1 404 Not Found" gives 404; no status gives 0.
     */
    private static int status(Element status)
    {
        String line = text(status);
        if (line == null) {
            return 0;
        }
        String[] parts = line.split("\\s+");
        try {
            return (parts.length > 1) ? Integer.parseInt(parts[1]) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // -----------------------------------------------------------------------
    // Paths
    // -----------------------------------------------------------------------

    private String encodePath(String path)
    {
        StringBuilder buf = new StringBuilder();
        for (byte b : path.getBytes(charset)) {
            int c = b & 0xFF;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') ||
                "/-._~!$&'()*+,;=:@".indexOf(c) >= 0) {
                buf.append((char) c);
            } else {
                buf.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                    .append(Character.toUpperCase(Character.forDigit(c & 0xF, 16)));
            }
        }
        return buf.toString();
    }

    /**
     * Turns an href, absolute or a path, into a decoded path.
     */
    private String decodeHref(String href)
    {
        if (href == null) {
            return null;
        }
        int scheme = href.indexOf("://");
        if (scheme > 0 && href.indexOf('/') > scheme) {
            int slash = href.indexOf('/', scheme + 3);
            href = (slash < 0) ? "/" : href.substring(slash);
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < href.length(); ) {
            int c = href.codePointAt(i);
            if (c == '%' && i + 2 < href.length()) {
                int hi = Character.digit(href.charAt(i + 1), 16);
                int lo = Character.digit(href.charAt(i + 2), 16);
                if (hi >= 0 && lo >= 0) {
                    bytes.write((hi << 4) | lo);
                    i += 3;
                    continue;
                }
            }
            byte[] b = new String(Character.toChars(c)).getBytes(charset);
            bytes.write(b, 0, b.length);
            i += Character.charCount(c);
        }
        return new String(bytes.toByteArray(), charset);
    }
}
