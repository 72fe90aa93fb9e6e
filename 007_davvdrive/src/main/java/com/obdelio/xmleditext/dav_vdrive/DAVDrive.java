/*
 * Exposes a WebDAV server as a virtual drive. doConnect builds a DAVClient from the URI and
 * records the server's top collection path; later operations map a drive path (which starts with
 * "/" and is relative to that collection) to a DAV path with toDAVPath, call the client, and map
 * results back with fromDAVPath. Property names are translated both ways between drive names such
 * as IS_DIRECTORY and DAV QNames, and a DAVException becomes an IOException, except that a lone
 * plain 404 counts as "not found". Many operations first send a depth-0 PROPFIND to learn whether
 * the path exists and is a collection. Locks the client holds are saved on disconnect and handed
 * to the next client on reconnect.
 */
package com.obdelio.xmleditext.dav_vdrive;

import com.obdelio.davclient.ByteContent;
import com.obdelio.davclient.Constants;
import com.obdelio.davclient.Content;
import com.obdelio.davclient.DAVClient;
import com.obdelio.davclient.DAVException;
import com.obdelio.davclient.Lock;
import com.obdelio.davclient.Resourcetype;
import com.obdelio.davclient.Supportedlock;
import com.obdelio.netutil.HttpsURLConnectionUtil;
import com.obdelio.util.StringList;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.XMLText;
import com.obdelio.xmleditapp.vdrive.Drive;
import com.obdelio.xmleditapp.vdrive.Property;
import com.obdelio.xmleditapp.vdrive.PropertyList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;

import javax.xml.namespace.QName;

public final class DAVDrive extends Drive {
    /**
     * Guards defaultURIEncoding, which is shared by every drive in the process.
     */
    private static final Object settingsLock = new Object();
    /**
     * Stays null until it is set or first read, then holds "ISO-8859-1" or "UTF-8".
     */
    private static String defaultURIEncoding = null;

    /**
     * Per-drive override of the shared default; null means the default applies.
     */
    private String uriEncoding = null;

    /**
     * Only the exact string "ISO-8859-1" selects Latin-1; any other value, null included, selects
     * "UTF-8".
     */
    public static void setDefaultURIEncoding(String encoding) {
        synchronized (settingsLock) {
            if ("ISO-8859-1".equals(encoding)) {
                defaultURIEncoding = "ISO-8859-1";
            } else {
                defaultURIEncoding = "UTF-8";
            }
        }
    }

    /**
     * When nothing was set, the first call decides from whether the
     * XXE_DAV_URI_ENCODING_USES_8859_1 system property is defined, whatever its value, and caches
     * the result for later calls.
     */
    public static String getDefaultURIEncoding() {
        synchronized (settingsLock) {
            if (defaultURIEncoding == null) {
                defaultURIEncoding = (System
                        .getProperty("XXE_DAV_URI_ENCODING_USES_8859_1") != null) ? "ISO-8859-1"
                        : "UTF-8";
            }

            return defaultURIEncoding;
        }
    }

    /**
     * The WebDAV client that connects to a DAV server.
     */
    private DAVClient davClient;

    /**
     * DAV path of the root collection of the Drive that we're accessing.
     */
    private String rootDAVPath;

    /**
     * Locks to be resubmitted after successful reconnection (if any).
     */
    private Lock[] allLocks;

    public DAVDrive() {
    }

    private static final QName[] RESOURCETYPE_PROPS = { Constants.RESOURCETYPE_PROP, };

    private static final QName[] SUPPORTEDLOCK_PROPS = {
            Constants.RESOURCETYPE_PROP, Constants.SUPPORTEDLOCK_PROP, };

    /**
     * Uses the same mapping as setDefaultURIEncoding. It affects clients created by later
     * doConnect calls and the encoding of lock owners.
     */
    public synchronized void setURIEncoding(String encoding) {
        if ("ISO-8859-1".equals(encoding)) {
            uriEncoding = "ISO-8859-1";
        } else {
            uriEncoding = "UTF-8";
        }
    }

    /**
     * Returns null when never set, unlike uriEncoding(), which falls back to the default.
     */
    public synchronized String getURIEncoding() {
        return uriEncoding;
    }

    /**
     * Effective encoding: the per-drive value, or else the shared default.
     */
    private synchronized String uriEncoding() {
        return (uriEncoding == null) ? getDefaultURIEncoding() : uriEncoding;
    }

    /**
     * Creates the client, resubmits saved locks, derives the root URI from the server's top
     * collection, and returns the requested path relative to that collection.
     */
    protected String doConnect(URI uri, int timeout) throws IOException {
        String scheme = uri.getScheme();
        String host = checkHost(uri);
        int port = uri.getPort();
        String path = uri.getPath();

        // Only the presence of the system property matters, not its value; the same holds for
        // XXE_DAV_TRACE below.
        boolean simpleRefs = (System.getProperty("XXE_DAV_USE_SIMPLE_REFS") != null);
        // A timeout of zero or less gives null, meaning no timeout. The same value is passed for
        // both duration settings.
        Duration duration = (timeout <= 0) ? null : Duration.ofMillis(timeout);
        DAVClient.Settings settings = new DAVClient.Settings(uriEncoding(),
                simpleRefs, duration, duration, HttpsURLConnectionUtil.getValidateServer());

        boolean trace = (System.getProperty("XXE_DAV_TRACE") != null);

        try {
            // Any DAVException while constructing the client is reported as the URI not supporting
            // DAV.
            this.davClient = new DAVClient(scheme, host, port, path, settings);
        } catch (DAVException e) {
            throw new IOException(Msg.msg("davNotSupported", uri,
                    ThrowableUtil.reason(e)));
        }

        davClient.setTrace(trace);
        // allLocks is filled by doDisconnect. Clearing it here means the saved locks go only to
        // the first client created after a disconnect.
        if (allLocks != null) {
            davClient.putAllLocks(allLocks);
            allLocks = null;
        }

        // -----------------------------------------------------------------

        this.rootDAVPath = davClient.getTopCollectionPath();
        // fromDAVPath and toDAVPath both depend on this trailing slash.
        assert (rootDAVPath.endsWith("/"));

        URI myURI = null;
        {
            // The root URI keeps the scheme, user info, host and port of the given URI but takes
            // the root collection as its path, with no query or fragment.
            String myURISpec = URIComponent.joinQuotedComponents(scheme,
                    uri.getRawUserInfo(),
                    null, host, port,
                    URIComponent.quoteFullPath(rootDAVPath),
                    null, null);

            try {
                myURI = new URI(myURISpec);
            } catch (URISyntaxException e) {
                throw new IOException("cannot create URI from spec '"
                        + myURISpec + "': " + ThrowableUtil.reason(e));
            }
        }

        // A path outside the root collection falls back to the root.
        if (!path.startsWith(rootDAVPath)) {
            // doConnect then returns "/" through fromDAVPath.
            path = rootDAVPath;
        }

        this.rootURI.set(myURI);
        return fromDAVPath(path);
    }

    /**
     * Converts a server path under the root to a drive path. Example: with root "/dav/docs/",
     * "/dav/docs/a/b/" becomes "/a/b", and "/dav/docs/" itself becomes "/".
     */
    private String fromDAVPath(String davPath) {
        assert (davPath.startsWith(rootDAVPath));
        if (rootDAVPath.equals(davPath)) {
            // Cannot be reduced to the empty string.
            return "/";
        }
        // Starting one character early keeps the root's final slash as the leading "/" of the
        // drive path.
        String path = davPath.substring(rootDAVPath.length() - 1);
        // The trailing slash of a collection is dropped, so directories and files share one path
        // form.
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    /**
     * Locks are read before dispose so the next doConnect can resubmit them. The null check makes
     * a repeated disconnect do nothing.
     */
    protected void doDisconnect() throws IOException {
        if (davClient != null) {
            allLocks = davClient.getAllLocks();
            davClient.dispose();
            davClient = null;
            rootDAVPath = null;
        }
    }

    // ---------------------------------------------------------------------
    // capabilities

    public synchronized int getCapabilities() {
        // The base bits are returned when not connected or when the top collection does not report
        // class "2"; otherwise the bits of 0x1f8 are added.
        int caps = 4;
        if (davClient != null) {
            String[] features = davClient.getTopCollectionFeatures();
            // DAV class 2 servers support locking.
            if (features != null && StringList.contains(features, "2")) {
                caps |= 0x1f8;
            }
        }

        return caps;
    }

    // ---------------------------------------------------------------------
    // properties

    protected PropertyList[] doGetProperties(String path, String[] names,
            boolean includeChildren) throws IOException {
        // Stays null when propfind fails with a plain 404.
        com.obdelio.davclient.PropertyList[] davLists = null;

        String davPath = toDAVPath(path, false);
        QName[] qnames = toQNames(names);
        try {
            // Depth 1 asks for the subject together with its direct children; depth 0 asks for the
            // subject alone.
            davLists = davClient.propfind(davPath, qnames,
                    includeChildren ? 1 : 0, true);
        } catch (DAVException e) {
            // E.g. HTTP 404 Object Not Found.
            throwIOExceptionUnlessNotFound(e);
        }

        if (davLists == null) {
            // E.g. HTTP 404 "subject doesn't exist".
            return PropertyList.NO_PROPERTY_LISTS;
        }

        // The subject itself must be among the listed resources, or the whole call fails.
        boolean subjectListed = false;
        int count = davLists.length;
        PropertyList[] myLists = new PropertyList[count];

        for (int i = 0; i < count; ++i) {
            com.obdelio.davclient.PropertyList davList = davLists[i];
            // Each listed resource must lie under rootDAVPath, as fromDAVPath asserts.
            String myResource = fromDAVPath(davList.resource);
            if (!subjectListed && path.equals(myResource)) {
                subjectListed = true;
            }

            myLists[i] = new PropertyList(myResource,
                    fromDAVProps(davList.properties));
        }

        if (!subjectListed) {
            throw new IOException(Msg.msg("subjectNotListed", path));
        }

        return myLists;
    }

    /**
     * Fails on the first name toQName rejects and reports that name.
     */
    private static QName[] toQNames(String[] strings)
            throws IOException {
        int count = strings.length;
        QName[] qnames = new QName[count];

        for (int i = 0; i < count; ++i) {
            qnames[i] = toQName(strings[i]);
            if (qnames[i] == null) {
                throw new IOException(Msg.msg("cannotConvertToQName", strings[i]));
            }
        }

        return qnames;
    }

    /**
     * Reserved drive names map to fixed DAV properties. Other names take the form "{ns}local",
     * "xml:local" or a plain XML name. The method returns null for an empty string, for "{ns}"
     * with nothing after the brace, for a blank namespace such as "{ }x", and for an invalid local
     * name. Example: "{ns}foo" gives QName("ns", "foo"), and "{}foo" gives a QName with no
     * namespace.
     */
    private static QName toQName(String s) {
        if ("IS_DIRECTORY".equals(s)) {
            return Constants.RESOURCETYPE_PROP;
        }
        if ("LENGTH".equals(s)) {
            return Constants.GETCONTENTLENGTH_PROP;
        }
        if ("LOCKS".equals(s)) {
            return Constants.LOCKDISCOVERY_PROP;
        }
        if ("LAST_MODIFIED".equals(s)) {
            return Constants.GETLASTMODIFIED_PROP;
        }
        if ("CONTENT_TYPE".equals(s)) {
            return Constants.GETCONTENTTYPE_PROP;
        }

        int len = s.length();
        if (len == 0) {
            return null;
        }

        final int closeBrace;
        // If the string starts with "{" but has no later "}", it falls through to the plain-name
        // check.
        if (s.charAt(0) == '{' && (closeBrace = s.lastIndexOf('}')) > 0) {
            if ((closeBrace + 1) == len) {
                return null;
            }

            String ns = s.substring(1, closeBrace);
            String local = s.substring(closeBrace + 1);

            // An empty namespace is checked as a Name rather than as an NCName, matching the final
            // plain-name branch.
            if (ns.length() == 0) {
                if (!XMLText.isName(local)) {
                    return null;
                }
                return new QName(local);

            } else if (ns.trim().length() == 0) {
                return null;

            } else {
                if (!XMLText.isNCName(local)) {
                    return null;
                }
                return new QName(ns, local);
            }

        } else if (s.startsWith("xml:")) {
            String local = s.substring(4);
            if (!XMLText.isNCName(local)) {
                return null;
            }
            // The "xml" prefix maps to the standard XML namespace, which fromQName maps back to
            // "xml:".
            return new QName("http://www.w3.org/XML/1998/namespace", local);
        }

        if (!XMLText.isName(s)) {
            return null;
        }

        return new QName(s);
    }

    /**
     * Pure string mapping with no server request. Example: with root "/dav/docs/", "/a/b" becomes
     * "/dav/docs/a/b", or "/dav/docs/a/b/" when collection is true.
     */
    private String toDAVPath(String path, boolean collection) {
        if ("/".equals(path)) {
            return rootDAVPath;
        }

        StringBuilder buf = new StringBuilder(rootDAVPath);
        buf.append(path.substring(1));
        if (collection) {
            buf.append('/');
        }
        return buf.toString();
    }

    /**
     * Swallows the exception only when it holds exactly one error whose status is 404 and which is
     * not tied to a property. The caller then sees no result; every other case becomes an
     * IOException.
     */
    private static void throwIOExceptionUnlessNotFound(DAVException e)
            throws IOException {
        boolean throwIt = true;

        if (e.errors.length == 1) {
            DAVException.Error error = e.errors[0];
            if (error.statusCode == 404 && error.property == null) {
                // E.g. HTTP 404 Object Not Found.
                throwIt = false;
            }
        }

        if (throwIt) {
            throw new IOException(ThrowableUtil.reason(e));
        }
    }

    /**
     * Inverse of toQName for property values. resourcetype becomes a Boolean, lockdiscovery
     * becomes an array of LockImpl or null, and unknown names keep their value under the fromQName
     * form.
     */
    private Property[] fromDAVProps(com.obdelio.davclient.Property[] davProps) {
        int count = davProps.length;
        Property[] myProps = new Property[count];

        for (int i = 0; i < count; ++i) {
            com.obdelio.davclient.Property p = davProps[i];
            final String name;
            final Object value;

            if (Constants.RESOURCETYPE_PROP.equals(p.name)) {
                name = "IS_DIRECTORY";
                value = (((Resourcetype) p.value).isCollection) ? Boolean.TRUE
                        : Boolean.FALSE;
            } else if (Constants.GETCONTENTLENGTH_PROP.equals(p.name)) {
                name = "LENGTH";
                value = p.value;
            } else if (Constants.GETLASTMODIFIED_PROP.equals(p.name)) {
                name = "LAST_MODIFIED";
                value = p.value;
            } else if (Constants.GETCONTENTTYPE_PROP.equals(p.name)) {
                name = "CONTENT_TYPE";
                value = p.value;
            } else if (Constants.LOCKDISCOVERY_PROP.equals(p.name)) {
                name = "LOCKS";

                com.obdelio.xmleditapp.vdrive.Lock[] locks = null;
                Lock[] davLocks = (Lock[]) p.value;
                if (davLocks != null) {
                    int nb = davLocks.length;
                    locks = new com.obdelio.xmleditapp.vdrive.Lock[nb];
                    for (int j = 0; j < nb; ++j) {
                        locks[j] = new LockImpl(davLocks[j]);
                    }
                }
                value = locks;
            } else {
                name = fromQName(p.name);
                value = p.value;
            }

            myProps[i] = new Property(name, value);
        }

        return myProps;
    }

    /**
     * Produces a form toQName parses back: no namespace gives the bare local name, the XML
     * namespace gives "xml:local", and any other namespace gives "{ns}local".
     */
    private static String fromQName(QName qname) {
        String ns = qname.getNamespaceURI();
        String local = qname.getLocalPart();

        if ("".equals(ns)) {
            return local;

        } else if ("http://www.w3.org/XML/1998/namespace".equals(ns)) {
            return "xml:" + local;

        } else {
            StringBuilder buf = new StringBuilder();
            buf.append('{');
            buf.append(ns);
            buf.append('}');
            buf.append(local);
            return buf.toString();
        }
    }

    /**
     * Resolves the path on the server first, so a missing resource fails as doesNotExist even when
     * myProps is empty.
     */
    protected void doSetProperties(String path, Property[] myProps)
            throws IOException {
        String davPath = toDAVPath(path);
        if (davPath == null) {
            throw new IOException(Msg.msg("doesNotExist", path));
        }

        int count = myProps.length;
        if (count == 0) {
            return;
        }

        com.obdelio.davclient.Property[] davProps = new com.obdelio.davclient.Property[count];
        for (int i = 0; i < count; ++i) {
            Property myProp = myProps[i];

            QName qname = toQName(myProp.name);
            if (qname == null) {
                throw new IOException(Msg.msg("cannotConvertToQName", myProp.name));
            }
            davProps[i] = new com.obdelio.davclient.Property(
                    qname, myProp.value);
        }

        try {
            davClient.proppatch(davPath, davProps, true);
        } catch (DAVException e) {
            throw new IOException(ThrowableUtil.reason(e));
        }
    }

    /**
     * Returns the resource path the server listed in a depth-0 PROPFIND, which may differ in form
     * from the computed path, or null when the resource is not found.
     */
    private String toDAVPath(String path) throws IOException {
        String result = null;

        try {
            com.obdelio.davclient.PropertyList[] davLists = davClient
                    .propfind(toDAVPath(path, false), RESOURCETYPE_PROPS,
                            0, true);
            if (davLists != null && davLists.length > 0) {
                result = davLists[0].resource;
            }
        } catch (DAVException e) {
            // E.g. HTTP 404 Object Not Found.
            throwIOExceptionUnlessNotFound(e);
        }

        return result;
    }

    // ---------------------------------------------------------------------
    // files

    protected boolean doMkdir(String path) throws IOException {
        // An existing directory returns false with no request. Any other case goes on to MKCOL
        // with a trailing slash.
        if (isCollection(path) == Boolean.TRUE) {
            return false;
        }

        try {
            davClient.mkcol(toDAVPath(path, true));
        } catch (DAVException e) {
            throw new IOException(ThrowableUtil.reason(e));
        }

        return true;
    }

    /**
     * Three-way result: TRUE for a collection, FALSE for a non-collection, and null when the path
     * is not found or no resourcetype comes first in the answer.
     */
    private Boolean isCollection(String path) throws IOException {
        Boolean result = null;

        try {
            String davPath = toDAVPath(path, false);
            com.obdelio.davclient.PropertyList[] davLists = davClient
                    .propfind(davPath, RESOURCETYPE_PROPS, 0,
                            true);
            if (davLists != null && davLists.length > 0) {
                com.obdelio.davclient.Property[] davProps = davLists[0].properties;
                // Only the first returned property is examined.
                if (davProps.length > 0
                        && Constants.RESOURCETYPE_PROP.equals(davProps[0].name)) {
                    if (((Resourcetype) davProps[0].value).isCollection) {
                        result = Boolean.TRUE;
                    } else {
                        result = Boolean.FALSE;
                    }
                }
            }
        } catch (DAVException e) {
            // E.g. HTTP 404 Object Not Found.
            throwIOExceptionUnlessNotFound(e);
        }

        return result;
    }

    /**
     * Returns false, with no DELETE sent, when the server does not find the path.
     */
    protected boolean doDelete(String path) throws IOException {
        String davPath = toDAVPath(path);
        if (davPath == null) {
            return false;
        }

        try {
            davClient.delete(davPath);
        } catch (DAVException e) {
            throw new IOException(ThrowableUtil.reason(e));
        }

        return true;
    }

    protected void doCopy(String srcPath, String dstPath, boolean overwrite,
            boolean recursive) throws IOException {
        // When the source is a collection, both source and destination get a trailing slash.
        Boolean isCollection = isCollection(srcPath);
        if (isCollection == null) {
            throw new IOException(Msg.msg("doesNotExist", srcPath));
        }

        try {
            davClient.copy(
                    toDAVPath(srcPath, isCollection.booleanValue()),
                    toDAVPath(dstPath, isCollection.booleanValue()),
                    overwrite, recursive);
        } catch (DAVException e) {
            throw new IOException(ThrowableUtil.reason(e));
        }
    }

    protected void doMove(String srcPath, String dstPath, boolean overwrite)
            throws IOException {
        Boolean isCollection = isCollection(srcPath);
        if (isCollection == null) {
            throw new IOException(Msg.msg("doesNotExist", srcPath));
        }

        try {
            davClient.move(
                    toDAVPath(srcPath, isCollection.booleanValue()),
                    toDAVPath(dstPath, isCollection.booleanValue()), overwrite);
        } catch (DAVException e) {
            throw new IOException(ThrowableUtil.reason(e));
        }
    }

    protected InputStream doOpenInputStream(String path) throws IOException {
        Boolean isCollection = isCollection(path);
        // A missing path and a directory are both rejected as "not a file".
        if (isCollection == null || isCollection == Boolean.TRUE) {
            throw new IOException(Msg.msg("notAFile", path));
        }

        try {
            return davClient.get(toDAVPath(path, false))
                    .openContent();
        } catch (DAVException e) {
            throw new IOException(ThrowableUtil.reason(e));
        }
    }

    protected OutputStream doOpenOutputStream(String path, String contentType)
            throws IOException {
        // Missing paths and existing files are accepted; the content is written only when the
        // returned stream is closed.
        if (isCollection(path) == Boolean.TRUE) {
            throw new IOException(Msg.msg("isADirectory", path));
        }

        return new OutputStreamImpl(toDAVPath(path, false), contentType);
    }

    /**
     * Buffers everything written in memory and sends it in one PUT on the first close.
     */
    private final class OutputStreamImpl extends ByteArrayOutputStream {
        private final String davPath;
        private final String contentType;
        private boolean closed;

        public OutputStreamImpl(String davPath, String contentType) {
            this.davPath = davPath;
            this.contentType = contentType;
        }

        public void close() throws IOException {
            if (closed) {
                return;
            }
            // The flag is set before the PUT, so a second close does nothing even if the PUT
            // failed.
            closed = true;
            super.close();

            byte[] data = toByteArray();

            try {
                davClient.put(davPath, new ByteContent(data, contentType));
            } catch (DAVException e) {
                throw new IOException(ThrowableUtil.reason(e));
            }
        }
    }

    // ---------------------------------------------------------------------
    // locks

    protected com.obdelio.xmleditapp.vdrive.Lock doLock(String path,
            boolean shared, boolean argIncludeChildren,
            int argSecondsRequested, String owner) throws IOException {
        // Both values come from one depth-0 PROPFIND: resource is the server-listed path, set only
        // when resourcetype is returned, and supportedlock is the server's lock support.
        final String resource;
        final Supportedlock supportedlock;
        {
            String resoure = null;
            Supportedlock tmp = null;

            try {
                com.obdelio.davclient.PropertyList[] davLists = davClient
                        .propfind(toDAVPath(path, false), SUPPORTEDLOCK_PROPS,
                                0, true);
                if (davLists != null && davLists.length > 0) {
                    com.obdelio.davclient.Property[] davProps = davLists[0].properties;
                    for (com.obdelio.davclient.Property p : davProps) {
                        if (Constants.RESOURCETYPE_PROP.equals(p.name)) {
                            resoure = davLists[0].resource;
                        } else if (Constants.SUPPORTEDLOCK_PROP.equals(p.name)) {
                            tmp = (Supportedlock) p.value;
                        }
                    }
                }
            } catch (DAVException e) {
                // E.g. HTTP 404 Object Not Found.
                throwIOExceptionUnlessNotFound(e);
            }

            resource = resoure;
            supportedlock = tmp;
        }

        if (resource == null) {
            throw new IOException(Msg.msg("doesNotExist", path));
        }
        if (supportedlock == null) {
            // If the server reports no lock support, the method returns null instead of failing.
            return null;
        }
        // The requested kind is kept only when the server supports both kinds. Otherwise the one
        // supported kind is used, and if neither is supported the method returns null.
        if (supportedlock.shared) {
            if (supportedlock.exclusive) {
                // Both kinds supported: keep the requested kind.
            } else {
                shared = true;
            }
        } else {
            if (supportedlock.exclusive) {
                shared = false;
            } else {
                return null;
            }
        }

        if (owner != null) {
            // The owner is URI-encoded with the drive's encoding. LockImpl.getOwner decodes it
            // with the encoding in effect when it is called.
            owner = URIComponent.encode(owner, uriEncoding());
        }

        Lock lock;
        try {
            lock = davClient.lock(resource, shared, argIncludeChildren,
                    argSecondsRequested, owner);
        } catch (DAVException e) {
            throw new IOException(ThrowableUtil.reason(e));
        }

        return (lock == null) ? null : new LockImpl(lock);
    }

    /**
     * Adapts a client lock to the drive's Lock interface. davLock is what doUnlock unwraps to
     * unlock by token.
     */
    private final class LockImpl implements com.obdelio.xmleditapp.vdrive.Lock {
        public final Lock davLock;

        public LockImpl(Lock davLock) {
            this.davLock = davLock;
        }

        public boolean isShared() {
            return davLock.isShared;
        }

        public boolean isDeep() {
            return davLock.isDeep;
        }

        public String getOwner() {
            String owner = davLock.owner;
            if (owner != null) {
                owner = URIComponent.decode(owner, uriEncoding());
            }
            return owner;
        }

        public int getTimeout() {
            return davLock.getTimeout();
        }

        public String toString() {
            return davLock.toString();
        }
    }

    /**
     * Resolves the path on the server first and refreshes the lock through the client. The method
     * returns null when the client returns no lock.
     */
    protected com.obdelio.xmleditapp.vdrive.Lock doRelock(String path,
            int argSecondsRequested) throws IOException {
        String davPath = toDAVPath(path);
        if (davPath == null) {
            throw new IOException(Msg.msg("doesNotExist", path));
        }

        Lock lock;
        try {
            lock = davClient.relock(davPath, argSecondsRequested);
        } catch (DAVException e) {
            throw new IOException(ThrowableUtil.reason(e));
        }

        return (lock == null) ? null : new LockImpl(lock);
    }

    protected com.obdelio.xmleditapp.vdrive.Lock doUnlock(String path,
            com.obdelio.xmleditapp.vdrive.Lock lockToken) throws IOException {
        String davPath = toDAVPath(path);
        if (davPath == null) {
            throw new IOException(Msg.msg("doesNotExist", path));
        }

        Lock davLock = null;
        if (lockToken != null) {
            // Only locks created by this class can be used as tokens.
            if (!(lockToken instanceof LockImpl)) {
                throw new IOException(Msg.msg("unsupportedLock", lockToken
                        .getClass().getName()));
            }

            davLock = ((LockImpl) lockToken).davLock;
            // The lock's resource must equal the path the server lists for this path, or the
            // unlock is refused.
            if (!davPath.equals(davLock.resource)) {
                throw new IOException(Msg.msg("unexpectedLock", davPath,
                        davLock.resource));
            }

            // Register the lock with this client before unlocking it.
            davClient.putLock(davLock);
        }

        Lock lock;
        try {
            if (davLock != null) {
                lock = davClient.unlock(davLock);
            } else {
                // With no token, the client is asked to unlock the path itself.
                lock = davClient.unlock(davPath);
            }
        } catch (DAVException e) {
            throw new IOException(ThrowableUtil.reason(e));
        }

        return (lock == null) ? null : new LockImpl(lock);
    }
}
