package com.obdelio.xmleditapp.vdrive;

import com.obdelio.util.Preferences;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A virtual drive: a tree of files and folders, reached through a URI, that the file dialogs
 * browse. A subclass implements the <code>do</code> methods; the public methods check the paths
 * and keep a cache of the properties read, which is emptied by any change made through this
 * drive and by {@link Drives#clearCaches}.
 * <p>Bits of {@link #getCapabilities}: 0x8, files can be locked; 0x100, a lock can be refreshed;
 * 0x200, the revisions of a file can be listed and opened; 0x400, the drive is read-only.
 */
public abstract class Drive {
    /**
     * How documents opened from a drive are locked.
     */
    public enum LockMode {
        NONE, SHARED, EXCLUSIVE
    }

    /**
     * Default number of seconds a lock lasts.
     */
    private static final int DEFAULT_LOCK_TIMEOUT = 3600;

    /**
     * Set by {@link #doConnect} to the URI of the root folder of this drive, ending with '/'.
     */
    protected final AtomicReference<URI> rootURI = new AtomicReference<URI>();

    private final HashMap<String, PropertyList[]> cache =
        new HashMap<String, PropertyList[]>();

    protected Drive() {}

    // -----------------------------------------------------------------------
    // Connection
    // -----------------------------------------------------------------------

    /**
     * Connects to the drive containing uri and returns the drive path of uri.
     *
     * @param timeoutMillis 0 or less for the default timeout
     */
    public final synchronized String connect(URI uri, int timeoutMillis) throws IOException {
        clearCache();
        return doConnect(uri, timeoutMillis);
    }

    public final synchronized void disconnect() throws IOException {
        clearCache();
        doDisconnect();
    }

    /**
     * Connects and sets {@link #rootURI}. Returns the drive path of targetURI.
     */
    protected abstract String doConnect(URI targetURI, int timeoutMillis) throws IOException;

    protected abstract void doDisconnect() throws IOException;

    /**
     * Returns the host of uri.
     *
     * @throws IOException if uri has no host
     */
    protected static String checkHost(URI uri) throws IOException {
        String host = uri.getHost();
        if (host == null || host.length() == 0) {
            throw new IOException(Msg.msg("noHost", uri));
        }
        return host;
    }

    /**
     * Returns the URI of the root folder of this drive; null before connecting.
     */
    public URI getRootURI() {
        return rootURI.get();
    }

    /**
     * Returns a combination of the bits listed in the description of this class. None by
     * default.
     */
    public int getCapabilities() {
        return 0;
    }

    // -----------------------------------------------------------------------
    // Properties
    // -----------------------------------------------------------------------

    /**
     * Returns the properties of the file or folder at path, then, when addChildPathInfo is true
     * and path is a folder, those of each of its children. Returns an empty array when path does
     * not exist.
     */
    public final synchronized PropertyList[] getProperties(String path, String[] names,
                                                           boolean addChildPathInfo)
        throws IOException {
        path = checkPath(path);
        String key = path + '\n' + addChildPathInfo + '\n' + String.join("\n", names);
        PropertyList[] lists = cache.get(key);
        if (lists == null) {
            lists = doGetProperties(path, names, addChildPathInfo);
            cache.put(key, lists);
        }
        return lists;
    }

    /**
     * Returns the properties of the file or folder at path, or null when it does not exist.
     */
    public PropertyList getProperties(String path, String[] names) throws IOException {
        PropertyList[] lists = getProperties(path, names, false);
        return (lists.length == 0) ? null : lists[0];
    }

    /**
     * Returns the value of the named property of path, or null when path does not exist or the
     * property has no value.
     */
    public Object getProperty(String path, String name) throws IOException {
        PropertyList list = getProperties(path, new String[] { name });
        return (list == null) ? null : list.get(name);
    }

    public boolean exists(String path) throws IOException {
        return getProperty(path, "IS_DIRECTORY") != null;
    }

    public boolean isDirectory(String path) throws IOException {
        return Boolean.TRUE.equals(getProperty(path, "IS_DIRECTORY"));
    }

    public boolean isFile(String path) throws IOException {
        return Boolean.FALSE.equals(getProperty(path, "IS_DIRECTORY"));
    }

    public final synchronized void setProperties(String path, Property[] properties)
        throws IOException {
        path = checkPath(path);
        clearCache();
        doSetProperties(path, properties);
    }

    protected abstract PropertyList[] doGetProperties(String path, String[] names,
                                                      boolean addChildPathInfo)
        throws IOException;

    /**
     * Not supported by default.
     */
    protected void doSetProperties(String path, Property[] properties) throws IOException {
        throw unsupported("setProperties");
    }

    // -----------------------------------------------------------------------
    // Files
    // -----------------------------------------------------------------------

    /**
     * Creates folder path. Returns false if it already exists.
     */
    public final synchronized boolean mkdir(String path) throws IOException {
        path = checkPath(path);
        clearCache();
        return doMkdir(path);
    }

    /**
     * Creates folder path and its missing parents. Returns false if it already exists.
     */
    public boolean mkdirs(String path) throws IOException {
        path = checkPath(path);
        if (isDirectory(path)) {
            return false;
        }
        String parent = PathUtil.getParent(path);
        if (parent != null && !"/".equals(parent) && !isDirectory(parent)) {
            mkdirs(parent);
        }
        return mkdir(path);
    }

    /**
     * Deletes the file or the folder, with its contents, at path. Returns false if it does not
     * exist.
     */
    public final synchronized boolean delete(String path) throws IOException {
        path = checkPath(path);
        clearCache();
        return doDelete(path);
    }

    /**
     * Copies source to target. An existing target is replaced only if overwrite is true. A
     * folder is copied with its contents only if recursive is true.
     */
    public final synchronized void copy(String source, String target, boolean overwrite,
                                        boolean recursive) throws IOException {
        source = checkPath(source);
        target = checkPath(target);
        clearCache();
        doCopy(source, target, overwrite, recursive);
    }

    /**
     * Moves (renames) source to target. An existing target is replaced only if overwrite is true.
     */
    public final synchronized void move(String source, String target, boolean overwrite)
        throws IOException {
        source = checkPath(source);
        target = checkPath(target);
        clearCache();
        doMove(source, target, overwrite);
    }

    public final synchronized InputStream openInputStream(String path) throws IOException {
        return doOpenInputStream(checkPath(path));
    }

    /**
     * Opens the file at path for writing, creating it if needed.
     *
     * @param contentType MIME type of the contents; may be null
     */
    public final synchronized OutputStream openOutputStream(String path, String contentType)
        throws IOException {
        path = checkPath(path);
        clearCache();
        return doOpenOutputStream(path, contentType);
    }

    protected abstract boolean doMkdir(String path) throws IOException;

    protected abstract boolean doDelete(String path) throws IOException;

    protected abstract void doCopy(String source, String target, boolean overwrite,
                                   boolean recursive) throws IOException;

    protected abstract void doMove(String source, String target, boolean overwrite)
        throws IOException;

    protected abstract InputStream doOpenInputStream(String path) throws IOException;

    protected abstract OutputStream doOpenOutputStream(String path, String contentType)
        throws IOException;

    // -----------------------------------------------------------------------
    // Revisions
    // -----------------------------------------------------------------------

    /**
     * Opens the contents of a revision (capability 0x200).
     */
    public final synchronized InputStream openRevision(Revision revision) throws IOException {
        return doOpenRevision(revision);
    }

    /**
     * Not supported by default.
     */
    protected InputStream doOpenRevision(Revision revision) throws IOException {
        throw unsupported("openRevision");
    }

    // -----------------------------------------------------------------------
    // Locks
    // -----------------------------------------------------------------------

    /**
     * Locks path (capability 0x8). Returns the lock, or null when path cannot be locked.
     *
     * @param deep also lock the children of a folder
     * @param timeoutSeconds how long the lock lasts
     * @param owner owner of the lock; may be null
     */
    public final synchronized Lock lock(String path, boolean shared, boolean deep,
                                        int timeoutSeconds, String owner) throws IOException {
        path = checkPath(path);
        clearCache();
        return doLock(path, shared, deep, timeoutSeconds, owner);
    }

    /**
     * Refreshes the lock set on path (capability 0x100). Returns the refreshed lock, or null.
     */
    public final synchronized Lock relock(String path, int timeoutSeconds) throws IOException {
        path = checkPath(path);
        clearCache();
        return doRelock(path, timeoutSeconds);
    }

    /**
     * Removes lock, or, when lock is null, the lock of this drive, from path. Returns the removed
     * lock, or null.
     */
    public final synchronized Lock unlock(String path, Lock lock) throws IOException {
        path = checkPath(path);
        clearCache();
        return doUnlock(path, lock);
    }

    /**
     * Not supported by default.
     */
    protected Lock doLock(String path, boolean shared, boolean deep, int timeoutSeconds,
                          String owner) throws IOException {
        throw unsupported("lock");
    }

    protected Lock doRelock(String path, int timeoutSeconds) throws IOException {
        throw unsupported("relock");
    }

    protected Lock doUnlock(String path, Lock lock) throws IOException {
        throw unsupported("unlock");
    }

    /**
     * The "lockMode" user preference: "shared", "exclusive" (the default) or "none".
     */
    public static LockMode getPreferredLockMode() {
        String mode = Preferences.getUserPreferences().getString("lockMode", "exclusive");
        if ("shared".equals(mode)) {
            return LockMode.SHARED;
        } else if ("exclusive".equals(mode)) {
            return LockMode.EXCLUSIVE;
        } else {
            return LockMode.NONE;
        }
    }

    /**
     * The "lockOwner" user preference, or, when it is empty, the name of the user.
     */
    public static String getPreferredLockOwner() {
        String owner = Preferences.getUserPreferences().getString("lockOwner", "").trim();
        if (owner.length() == 0) {
            owner = System.getProperty("user.name", "");
        }
        return owner;
    }

    /**
     * Returns the number of seconds a lock is asked for.
     */
    public static int getPreferredLockTimeout() {
        return DEFAULT_LOCK_TIMEOUT;
    }

    /**
     * Returns owner as shown to the user.
     */
    public static String getLockOwner(String owner) {
        return (owner == null || owner.trim().length() == 0) ?
            Msg.msg("unknownOwner") : owner.trim();
    }

    /**
     * Describes locks, one per line.
     */
    public static String toString(Lock[] locks) {
        StringBuilder buf = new StringBuilder();
        for (Lock lock : locks) {
            if (buf.length() > 0) {
                buf.append('\n');
            }
            buf.append(Msg.msg(lock.isShared() ? "sharedLock" : "exclusiveLock",
                               getLockOwner(lock.getOwner())));
        }
        return buf.toString();
    }

    // -----------------------------------------------------------------------

    /**
     * Empties the cache of the properties read through this drive.
     */
    public synchronized void clearCache() {
        cache.clear();
    }

    private static String checkPath(String path) throws IOException {
        try {
            return PathUtil.normalize(path);
        } catch (IllegalArgumentException e) {
            throw new IOException(Msg.msg("badPath", path));
        }
    }

    private IOException unsupported(String operation) {
        return new IOException(Msg.msg("unsupported", operation, getRootURI()));
    }

    @Override
    public String toString() {
        return getClass().getName() + "[" + getRootURI() + "]";
    }
}
