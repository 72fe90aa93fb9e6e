/*
 * Carries out drive operations with java.io.File and java.nio.file calls. Each drive path goes
 * back to a File through toFile, which resolves it against the root URI that doConnect sets, so
 * the other methods expect a connection to have been made. Listing, deleting and moving also
 * handle the lock file that sits beside each file. Lock operations read the whole lock file
 * through readLocks, which keeps only live, well-formed lines, change that list in memory, and
 * write it back through writeLocks.
 */
package com.obdelio.xmleditapp.vdrive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;

/**
 * The local file system seen as a drive. Its root URI is "file:/" and its drive paths are the
 * absolute paths of the files, with '/' as separator. The locks of file NAME are kept, one per
 * line ("shared" or "exclusive", expiry time in milliseconds, owner), in the hidden file
 * ".NAME.lock" beside it, which listings leave out.
 */
public final class FileDrive extends Drive {
    /**
     * Files can be locked (0x8) and their locks refreshed (0x100).
     */
    @Override
    public int getCapabilities() {
        return 0x8 | 0x100;
    }

    protected String doConnect(URI targetURI, int timeoutMillis) throws IOException {
        File file;
        try {
            // Only the path of targetURI is kept, inside a new "file" URI with no authority, query
            // or fragment, which is the form new File(URI) accepts. Any failure here, such as a
            // null or relative path, becomes an IOException.
            file = new File(new URI("file", null, targetURI.getPath(), null));
        } catch (Exception e) {
            throw new IOException(Msg.msg("badURI", targetURI, e.getMessage()));
        }
        // The root is set again on each connect and does not depend on targetURI.
        rootURI.set(URI.create("file:/"));

        // For example, the Windows path C:\docs\a.xml becomes C:/docs/a.xml and then
        // /C:/docs/a.xml, so every drive path starts with '/'.
        String path = file.getAbsolutePath().replace(File.separatorChar, '/');
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        return PathUtil.normalize(path);
    }

    /**
     * The drive opens nothing on connect, so there is nothing to close here.
     */
    protected void doDisconnect() {}

    /**
     * Relies on the root URI set by doConnect.
     */
    private File toFile(String path) {
        return new File(PathUtil.toURI(path, false, getRootURI()));
    }

    protected PropertyList[] doGetProperties(String path, String[] names,
                                             boolean addChildPathInfo) {
        File file = toFile(path);
        // A missing file yields an empty array, not an exception.
        if (!file.exists()) {
            return PropertyList.NO_PROPERTY_LISTS;
        }

        ArrayList<PropertyList> lists = new ArrayList<PropertyList>();
        lists.add(new PropertyList(path, getProps(file, names)));
        // The first list describes path itself, and each child follows with its name resolved
        // against path. If file.list() returns null, for example on an I/O error, the children are
        // skipped silently.
        if (addChildPathInfo && file.isDirectory()) {
            String[] children = file.list();
            if (children != null) {
                for (String child : children) {
                    // A lock file is hidden only while the file it belongs to exists, so a
                    // leftover ".x.lock" with no "x" beside it still shows in listings.
                    if (isLockFile(file, child)) {
                        continue;
                    }
                    lists.add(new PropertyList(PathUtil.resolve(path, child),
                                               getProps(new File(file, child), names)));
                }
            }
        }
        return lists.toArray(PropertyList.NO_PROPERTY_LISTS);
    }

    private static boolean isLockFile(File dir, String name) {
        // The length must be more than 6 because the leading dot and ".lock" take 6 characters.
        // For ".a.xml.lock", of length 11, substring(1, 6) gives "a.xml".
        return name.length() > 6 && name.startsWith(".") && name.endsWith(".lock") &&
            new File(dir, name.substring(1, name.length() - 5)).exists();
    }

    private static Property[] getProps(File file, String[] names) {
        // One Property is made per requested name, in the same order. A name that is not
        // recognised gets a null value.
        Property[] props = new Property[names.length];
        boolean isDir = file.isDirectory();

        for (int i = 0; i < names.length; ++i) {
            String name = names[i];
            Object value = null;

            if ("IS_DIRECTORY".equals(name)) {
                value = Boolean.valueOf(isDir);
            } else if ("IS_READ_ONLY".equals(name)) {
                value = Boolean.valueOf(!file.canWrite());
            } else if ("LENGTH".equals(name)) {
                // A folder has no length and no content type, so both stay null.
                if (!isDir) {
                    value = Long.valueOf(file.length());
                }
            } else if ("LAST_MODIFIED".equals(name)) {
                // If the file has vanished, lastModified() returns 0, so the date is the epoch.
                value = new Date(file.lastModified());
            } else if ("CONTENT_TYPE".equals(name)) {
                if (!isDir) {
                    value = URLConnection.guessContentTypeFromName(file.getName());
                }
            } else if ("LOCKS".equals(name)) {
                ArrayList<LockImpl> locks = readLocks(file);
                // Null rather than an empty array when no live lock exists.
                value = locks.isEmpty() ? null : locks.toArray(new Lock[locks.size()]);
            }

            props[i] = new Property(name, value);
        }

        return props;
    }

    protected boolean doMkdir(String path) throws IOException {
        File file = toFile(path);
        // Returns false for an existing folder. mkdir fails, and an IOException is thrown, when
        // the parent is missing or a plain file already has that name.
        if (file.isDirectory()) {
            return false;
        }
        if (!file.mkdir()) {
            throw new IOException(Msg.msg("cannotCreateFolder", file));
        }
        return true;
    }

    protected boolean doDelete(String path) throws IOException {
        File file = toFile(path);
        if (!file.exists()) {
            return false;
        }
        // Contents are deleted before their folder. The file's own lock file is removed
        // afterwards, and the result of that delete is ignored.
        delete(file);
        lockFile(file).delete();
        return true;
    }

    private static void delete(File file) throws IOException {
        // listFiles returns null for a plain file, which ends the recursion. If Files.delete
        // throws part way, the entries already deleted stay deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        Files.delete(file.toPath());
    }

    protected void doCopy(String source, String target, boolean overwrite,
                          boolean recursive) throws IOException {
        File src = toFile(source);
        File dst = toFile(target);
        // checkOverwrite deletes an existing target before the copy starts, so a copy that fails
        // leaves no target.
        checkOverwrite(src, dst, overwrite);
        copy(src, dst, recursive);
    }

    private static void copy(File src, File dst, boolean recursive) throws IOException {
        if (src.isDirectory()) {
            if (!dst.mkdir()) {
                throw new IOException(Msg.msg("cannotCreateFolder", dst));
            }
            // Without recursive, a folder is copied as an empty folder. Its children are always
            // copied with recursive true.
            File[] children = recursive ? src.listFiles() : null;
            if (children != null) {
                for (File child : children) {
                    copy(child, new File(dst, child.getName()), true);
                }
            }
        } else {
            // COPY_ATTRIBUTES keeps attributes such as the modification time. The lock file of a
            // single file is not copied.
            Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
        }
    }

    /**
     * Fails if src is missing. An existing dst is deleted when overwrite is true.
     */
    private static void checkOverwrite(File src, File dst, boolean overwrite)
        throws IOException {
        if (!src.exists()) {
            throw new IOException(Msg.msg("doesNotExist", src));
        }
        if (dst.exists()) {
            if (!overwrite) {
                throw new IOException(Msg.msg("willNotOverwrite", dst));
            }
            delete(dst);
        }
    }

    protected void doMove(String source, String target, boolean overwrite)
        throws IOException {
        File src = toFile(source);
        File dst = toFile(target);
        checkOverwrite(src, dst, overwrite);
        // No REPLACE_EXISTING is needed because checkOverwrite has already removed the target. The
        // target's old lock file can still exist, so the source lock replaces it.
        Files.move(src.toPath(), dst.toPath());
        File srcLock = lockFile(src);
        if (srcLock.isFile()) {
            Files.move(srcLock.toPath(), lockFile(dst).toPath(),
                       StandardCopyOption.REPLACE_EXISTING);
        }
    }

    protected InputStream doOpenInputStream(String path) throws IOException {
        return new FileInputStream(toFile(path));
    }

    protected OutputStream doOpenOutputStream(String path, String contentType)
        throws IOException {
        // FileOutputStream creates the file or truncates it, and contentType is not used.
        return new FileOutputStream(toFile(path));
    }

    // -----------------------------------------------------------------------
    // Locks
    // -----------------------------------------------------------------------

    private static final class LockImpl implements Lock {
        final boolean shared;
        final long expires;
        final String owner;

        LockImpl(boolean shared, long expires, String owner) {
            this.shared = shared;
            this.expires = expires;
            this.owner = owner;
        }

        public boolean isShared() {
            return shared;
        }

        public boolean isDeep() {
            return false;
        }

        public String getOwner() {
            return owner;
        }

        public int getTimeout() {
            // Gives the remaining seconds, at least 1. Expiry 2500 ms ahead gives 2, and an
            // expired lock gives 1.
            return (int) Math.max(1, (expires - System.currentTimeMillis()) / 1000);
        }

        @Override
        public String toString() {
            // This is the line format that readLocks parses. For example:
            // "shared\t1700000000000\tbob".
            return (shared ? "shared" : "exclusive") + "\t" + expires + "\t" + owner;
        }
    }

    private static File lockFile(File file) {
        return new File(file.getParentFile(), "." + file.getName() + ".lock");
    }

    /**
     * Returns the locks of file which have not expired.
     */
    private static ArrayList<LockImpl> readLocks(File file) {
        ArrayList<LockImpl> locks = new ArrayList<LockImpl>();
        File lockFile = lockFile(file);
        if (!lockFile.isFile()) {
            return locks;
        }
        try {
            for (String line : Files.readAllLines(lockFile.toPath())) {
                // The limit of 3 keeps any tabs in the owner inside the third field.
                String[] fields = line.split("\t", 3);
                if (fields.length == 3) {
                    LockImpl lock = new LockImpl("shared".equals(fields[0]),
                                                 Long.parseLong(fields[1]), fields[2]);
                    if (lock.expires > System.currentTimeMillis()) {
                        locks.add(lock);
                    }
                }
            }
        } catch (IOException | NumberFormatException ignored) {}
        return locks;
    }

    private static void writeLocks(File file, ArrayList<LockImpl> locks) throws IOException {
        File lockFile = lockFile(file);
        if (locks.isEmpty()) {
            Files.deleteIfExists(lockFile.toPath());
        } else {
            ArrayList<String> lines = new ArrayList<String>();
            for (LockImpl lock : locks) {
                lines.add(lock.toString());
            }
            // Writes with the default options, which create or truncate the file. Locks that
            // readLocks dropped as expired are therefore no longer in the file.
            Files.write(lockFile.toPath(), lines);
        }
    }

    /**
     * Returns null when file is locked exclusively, or when an exclusive lock is asked for a
     * locked file.
     */
    protected Lock doLock(String path, boolean shared, boolean deep, int timeoutSeconds,
                          String owner) throws IOException {
        File file = toFile(path);
        if (!file.exists()) {
            throw new IOException(Msg.msg("doesNotExist", file));
        }
        ArrayList<LockImpl> locks = readLocks(file);
        for (LockImpl lock : locks) {
            // A shared request is granted only if every existing lock is shared. An exclusive
            // request is granted only if no lock exists. deep is ignored, and isDeep always
            // returns false.
            if (!shared || !lock.shared) {
                return null;
            }
        }
        LockImpl lock = new LockImpl(shared,
            System.currentTimeMillis() + 1000L * timeoutSeconds, (owner == null) ? "" : owner);
        locks.add(lock);
        writeLocks(file, locks);
        return lock;
    }

    /**
     * Refreshes the lock of the preferred lock owner.
     */
    protected Lock doRelock(String path, int timeoutSeconds) throws IOException {
        File file = toFile(path);
        ArrayList<LockImpl> locks = readLocks(file);
        String owner = getPreferredLockOwner();
        for (int i = 0; i < locks.size(); ++i) {
            LockImpl lock = locks.get(i);
            // Only the first lock whose owner matches is refreshed, and it keeps its shared or
            // exclusive mode.
            if (owner.equals(lock.owner)) {
                lock = new LockImpl(lock.shared,
                    System.currentTimeMillis() + 1000L * timeoutSeconds, owner);
                locks.set(i, lock);
                writeLocks(file, locks);
                return lock;
            }
        }
        return null;
    }

    /**
     * Removes lock, or, when it is null, the lock of the preferred lock owner.
     */
    protected Lock doUnlock(String path, Lock lock) throws IOException {
        File file = toFile(path);
        ArrayList<LockImpl> locks = readLocks(file);
        String owner = (lock == null) ? getPreferredLockOwner() : lock.getOwner();
        for (int i = 0; i < locks.size(); ++i) {
            LockImpl l = locks.get(i);
            // With a given lock, both the owner and the shared mode must match. Only the first
            // match is removed, and that removed lock is returned.
            if (l.owner.equals(owner) && (lock == null || l.shared == lock.isShared())) {
                locks.remove(i);
                writeLocks(file, locks);
                return l;
            }
        }
        return null;
    }
}
