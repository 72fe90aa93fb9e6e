package com.obdelio.xmleditapp.vdrive.dialog;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.PromptDialog;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xmleditapp.vdrive.Drive;
import com.obdelio.xmleditapp.vdrive.Drives;
import com.obdelio.xmleditapp.vdrive.FileInfo;
import com.obdelio.xmleditapp.vdrive.Lock;
import com.obdelio.xmleditapp.vdrive.PathUtil;

import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;

import javax.swing.JMenuItem;

/**
 * The file operations of the file browsers: create, rename, delete, lock, unlock, copy, move,
 * upload and download. The user is asked for names and confirmations, and errors are shown,
 * over the parent component.
 */
public class FileManager {
    /**
     * The kinds of {@link #transfer}.
     */
    public enum Op {
        CUT_PASTE, COPY_PASTE, MOVE, COPY, UPLOAD
    }

    private final Component parent;
    private KnownMIMETypes knownMIMETypes;

    public FileManager(Component parent) {
        this.parent = parent;
    }

    /**
     * Used to guess the MIME type of the files written to a drive.
     */
    public void setKnownMIMETypes(KnownMIMETypes knownMIMETypes) {
        this.knownMIMETypes = knownMIMETypes;
    }

    /**
     * Shows that a lengthy operation is running. Does nothing by default.
     */
    protected void waitCursor(boolean wait) {}

    /**
     * Shows message in a status bar. Does nothing by default.
     */
    protected void showStatus(String message) {}

    /**
     * Returns the label of the action having this id, for example "deleteAction".
     */
    public static String getText(String id) {
        return Msg.msg("FM." + id);
    }

    /**
     * Returns the icon of the action having this id.
     */
    public static IconResource getIcon(String id) {
        return new IconResource(FileManager.class, id + ".png");
    }

    /**
     * Returns the decoded last part of the path of uri, or defaultName when it is empty.
     */
    public static String getName(URI uri, String defaultName) {
        String path = uri.getPath();
        if (path == null) {
            return defaultName;
        }
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        return (name.length() == 0) ? defaultName : name;
    }

    // -----------------------------------------------------------------------
    // Locks
    // -----------------------------------------------------------------------

    /**
     * Enables item when file, which is not locked, can be locked.
     */
    public void configureLockButton(JMenuItem item, Drive drive, FileInfo file) {
        item.setEnabled(drive != null && file != null && canLock(drive) &&
                        !isLocked(file));
    }

    /**
     * Enables item when file is locked.
     */
    public void configureUnlockButton(JMenuItem item, Drive drive, FileInfo file) {
        item.setEnabled(drive != null && file != null && canLock(drive) && isLocked(file));
    }

    private static boolean canLock(Drive drive) {
        return (drive.getCapabilities() & 8) != 0;
    }

    private static boolean isLocked(FileInfo file) {
        Lock[] locks = file.getLocks();
        return locks != null && locks.length > 0;
    }

    public boolean lock(Drive drive, FileInfo file) {
        Drive.LockMode mode = Drive.getPreferredLockMode();
        try {
            Lock lock = drive.lock(file.getPath(), mode == Drive.LockMode.SHARED, false,
                                   Drive.getPreferredLockTimeout(),
                                   Drive.getPreferredLockOwner());
            if (lock == null) {
                Alert.showError(parent, Msg.msg("FM.cannotLock", file.getPath(),
                                                Msg.msg("FM.notLockable")));
                return false;
            }
            return true;
        } catch (IOException e) {
            Alert.showError(parent, Msg.msg("FM.cannotLock", file.getPath(),
                                            ThrowableUtil.reason(e)));
            return false;
        }
    }

    /**
     * Removes the locks of file, after confirmation for the locks of other owners.
     */
    public boolean unlock(Drive drive, FileInfo file) {
        Lock[] locks = file.getLocks();
        if (locks == null || locks.length == 0) {
            return false;
        }
        String owner = Drive.getPreferredLockOwner();
        try {
            for (Lock lock : locks) {
                if (!owner.equals(lock.getOwner()) &&
                    !Alert.confirm(parent, Msg.msg("FM.confirmUnlock", file.getPath(),
                                                   Drive.getLockOwner(lock.getOwner())))) {
                    return false;
                }
                drive.unlock(file.getPath(), lock);
            }
            return true;
        } catch (IOException e) {
            Alert.showError(parent, Msg.msg("FM.cannotUnlock", file.getPath(),
                                            ThrowableUtil.reason(e)));
            return false;
        }
    }

    // -----------------------------------------------------------------------
    // Create, rename, delete
    // -----------------------------------------------------------------------

    /**
     * Asks for a name and creates this folder in dir. Returns its path, or null.
     */
    public String createFolder(Drive drive, String dir) {
        String path = askName(drive, dir, getText("newFolderAction"), null);
        if (path == null) {
            return null;
        }
        try {
            drive.mkdir(path);
            return path;
        } catch (IOException e) {
            Alert.showError(parent, Msg.msg("FM.cannotCreateFolder", path,
                                            ThrowableUtil.reason(e)));
            return null;
        }
    }

    /**
     * Asks for the name of a new document of dir. Returns its path, or null.
     *
     * @param suggestedName initial name; may be null
     */
    public String askNewDocumentName(Drive drive, String dir, String suggestedName) {
        return askName(drive, dir, getText("newDocumentAction"), suggestedName);
    }

    /**
     * Asks for a new name and renames the file at path. Returns its new path, or null.
     */
    public String rename(Drive drive, String path) {
        String dir = PathUtil.getParent(path);
        if (dir == null) {
            return null;
        }
        String newPath = askName(drive, dir, getText("renameAction"), PathUtil.getName(path));
        if (newPath == null || newPath.equals(path)) {
            return null;
        }
        try {
            drive.move(path, newPath, false);
            return newPath;
        } catch (IOException e) {
            Alert.showError(parent, Msg.msg("FM.cannotRename", path, newPath,
                                            ThrowableUtil.reason(e)));
            return null;
        }
    }

    /**
     * Returns the path of a file of dir named by the user, which does not exist yet, or null.
     */
    private String askName(Drive drive, String dir, String title, String initialName) {
        PromptDialog prompt = new PromptDialog(parent);
        String name = initialName;
        for (;;) {
            name = prompt.getValue(title, Msg.msg("FM.name"), name, null, false);
            if (name == null) {
                return null;
            }
            name = name.trim();
            String path;
            try {
                path = PathUtil.normalize(PathUtil.resolve(dir, name));
            } catch (IllegalArgumentException e) {
                Alert.showError(parent, Msg.msg("FM.badName", name));
                continue;
            }
            try {
                if (!drive.exists(path)) {
                    return path;
                }
                Alert.showError(parent, Msg.msg("FM.alreadyExists", path));
            } catch (IOException e) {
                Alert.showError(parent, ThrowableUtil.reason(e));
                return null;
            }
        }
    }

    /**
     * Deletes the file at path after confirmation. Returns true if it was deleted.
     */
    public boolean delete(Drive drive, String path) {
        return delete(drive, new String[] { path }) > 0;
    }

    /**
     * Deletes the files at paths after confirmation. Returns the number of files deleted.
     */
    public int delete(Drive drive, String[] paths) {
        String list = String.join("\n", paths);
        if (!Alert.confirm(parent, Msg.msg("FM.confirmDelete", list))) {
            return 0;
        }
        int deleted = 0;
        waitCursor(true);
        try {
            for (String path : paths) {
                if (drive.delete(path)) {
                    ++deleted;
                }
            }
        } catch (IOException e) {
            Alert.showError(parent, Msg.msg("FM.cannotDelete", ThrowableUtil.reason(e)));
        } finally {
            waitCursor(false);
        }
        showStatus(Msg.msg("FM.deleted", deleted));
        return deleted;
    }

    // -----------------------------------------------------------------------
    // Transfers
    // -----------------------------------------------------------------------

    /**
     * Copies or moves the files at sources into folder dir of drive. A source is a file or folder
     * of drive, of another drive or, for UPLOAD, a local file. Returns the URIs of the files
     * created, or null if none was.
     */
    public URI[] transfer(Op op, URI[] sources, Drive drive, String dir) {
        boolean move = (op == Op.CUT_PASTE || op == Op.MOVE);
        ArrayList<URI> targets = new ArrayList<URI>();

        waitCursor(true);
        try {
            for (URI source : sources) {
                String name = getName(source, null);
                if (name == null) {
                    continue;
                }
                String target = PathUtil.resolve(dir, name);
                String srcPath = PathUtil.fromURI(source, drive.getRootURI());

                if (srcPath != null && srcPath.equals(target)) {
                    if (move) {
                        continue;
                    }
                    target = PathUtil.resolve(dir, Msg.msg("FM.copyOf", name));
                }

                boolean overwrite = false;
                if (drive.exists(target)) {
                    if (!Alert.confirm(parent, Msg.msg("FM.confirmOverwrite", target))) {
                        continue;
                    }
                    overwrite = true;
                }

                boolean isDir;
                if (srcPath != null) {
                    isDir = drive.isDirectory(srcPath);
                    if (move) {
                        drive.move(srcPath, target, overwrite);
                    } else {
                        drive.copy(srcPath, target, overwrite, true);
                    }
                } else {
                    isDir = false;
                    copyFromOtherDrive(source, move, drive, target, overwrite);
                }

                targets.add(PathUtil.toURI(target, isDir, drive.getRootURI()));
            }
        } catch (IOException e) {
            Alert.showError(parent, Msg.msg("FM.cannotTransfer", ThrowableUtil.reason(e)));
        } finally {
            waitCursor(false);
        }

        return targets.isEmpty() ? null : targets.toArray(new URI[targets.size()]);
    }

    private void copyFromOtherDrive(URI source, boolean move, Drive drive, String target,
                                    boolean overwrite) throws IOException {
        String[] srcPath = new String[1];
        Drive srcDrive = Drives.get(source, srcPath);
        try {
            if (srcDrive.isDirectory(srcPath[0])) {
                throw new IOException(Msg.msg("FM.cannotTransferFolder", source));
            }
            if (overwrite) {
                drive.delete(target);
            }
            String contentType = (knownMIMETypes == null) ? null :
                knownMIMETypes.getMIMETypeForExtension(PathUtil.getName(target));
            InputStream in = srcDrive.openInputStream(srcPath[0]);
            try {
                OutputStream out = drive.openOutputStream(target, contentType);
                try {
                    FileUtil.copyBytes(in, out);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            if (move) {
                srcDrive.delete(srcPath[0]);
            }
        } finally {
            Drives.release(srcDrive);
        }
    }

    /**
     * Copies file of drive to the local file target. Returns true on success.
     */
    public boolean download(Drive drive, FileInfo file, File target) {
        waitCursor(true);
        try {
            InputStream in = drive.openInputStream(file.getPath());
            try {
                OutputStream out = new FileOutputStream(target);
                try {
                    FileUtil.copyBytes(in, out);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            return true;
        } catch (IOException e) {
            Alert.showError(parent, Msg.msg("FM.cannotDownload", file.getPath(), target,
                                            ThrowableUtil.reason(e)));
            return false;
        } finally {
            waitCursor(false);
        }
    }
}
