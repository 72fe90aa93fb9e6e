/*
 * Extends document opening and saving with lock handling on drives that support it. Opening and
 * save-as first inspect the target's existing locks through checkLock, which may prompt the user
 * or refuse. They then run the inherited step and finally take a lock, which is kept in lockState.
 * Saving refreshes or recreates the held lock, serializes the document in memory and writes the
 * bytes through the drive, optionally behind a progress dialog. dispose releases the held lock,
 * and each drive obtained from Drives.get is released in a finally block.
 */
package com.obdelio.xmleditapp.base;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.PossiblyLengthyTask;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.save.SaveDocument;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmleditapp.docformat.DocumentFormat;
import com.obdelio.xmleditapp.docformat.DocumentFormats;
import com.obdelio.xmleditapp.vdrive.Drive;
import com.obdelio.xmleditapp.vdrive.Drives;
import com.obdelio.xmleditapp.vdrive.Lock;
import com.obdelio.xmleditapp.vdrive.PathUtil;
import com.obdelio.xmleditapp.vdrive.PropertyList;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

/**
  SavedDocument class which knows how to participate in the collaborative
  document editing mechanism implemented by some Drive implementations.
*/
public class LockSavedDocument extends SavedDocument
{
    /**
     * Lock from the last successful lock or relock; null when locking is off, unsupported by the
     * drive or failed. isLocked and dispose test it.
     */
    protected Lock lockState;

    public LockSavedDocument(SavableDocument parent)
    {
        super(parent);
    }

    @Override
    public boolean opening(URL url, boolean[] flags)
    {
        // Order matters: checkLock fills flags and may deny before the inherited opening runs, and
        // the lock is taken only after that opening succeeded, so a failed open acquires no lock.
        if (!checkLock(url, flags)) {
            return false;
        }

        if (!super.opening(url, flags)) {
            return false;
        }

        if (!lock(url)) {
            return false;
        }

        return true;
    }

    @Override
    protected void getDocFlags(URL url, boolean[] flags)
    {
        // Flags are already set by checkLock.
    }

    @Override
    public boolean saveAs(Document doc, URL url, boolean[] flags)
    {
        // Same sequence as opening, applied to the new target URL: the inherited save-as runs only
        // after the lock check on that URL allowed it.
        if (!checkLock(url, flags)) {
            return false;
        }

        if (!super.saveAs(doc, url, flags)) {
            return false;
        }

        if (!lock(url)) {
            return false;
        }

        return true;
    }

    //--------------------------------------------------------------------
    // Check lock
    //--------------------------------------------------------------------

    protected boolean checkLock(URL url, boolean[] flags)
    {
        boolean allow;

        try {
            // An IOException while reading locks shows an error and denies the operation instead
            // of proceeding with an unknown lock state.
            allow = doCheckLock(url, flags);
        } catch (IOException e) {
            allow = false;
            getCommandEnv().showError(Msg.msg("cannotCheckLock",
                                              URLUtil.toLabel(url),
                                              ThrowableUtil.reason(e)),
                                      null);
        }

        return allow;
    }

    protected boolean doCheckLock(URL url, boolean[] flags) throws IOException
    {
        final boolean allow;

        String[] path = new String[1];
        // Drives.get fills path[0] with the drive-relative path that every later call on this
        // drive uses.
        Drive drive = Drives.get(url, path);

        try {
            // Drives without capability bit 8 get no lock inspection: flags[0] records whether
            // properties were returned, flags[1] the read-only state, and the operation is
            // allowed.
            if ((drive.getCapabilities() & 8) != 0) {
                allow = doCheckLock(drive, path[0], flags);
            } else {
                PropertyList props = drive.getProperties(path[0],
                                                         EXISTS_PROP_NAMES);
                flags[0] = (props != null);
                flags[1] = (props != null && props.isReadOnly());
                allow = true;
            }
        } finally {
            Drives.release(drive);
        }

        return allow;
    }

    protected boolean doCheckLock(Drive drive, String path, boolean[] flags)
        throws IOException
    {
        PropertyList props = drive.getProperties(path, LOCKS_PROP_NAMES);
        // When no properties are returned, both flags are cleared and the operation is allowed
        // without looking at locks.
        if (props == null) {
            flags[0] = false;
            flags[1] = false;
            return true;
        }

        flags[0] = true;
        flags[1] = props.isReadOnly();

        Lock[] locks = props.getLocks();
        if (locks == null || locks.length == 0) {
            return true;
        }

        String preferredOwner = Drive.getPreferredLockOwner();
        Lock exclusiveLock = null;
        Lock mySharedLock = null;
        StringBuilder sharedOwners = new StringBuilder();

        // Phase #1: look for my and existing locks.
        for (Lock lock : locks) {
            // Shared locks are split between the preferred owner's own lock and a
            // newline-separated list of other owners' display names; a non-shared lock becomes
            // exclusiveLock, the last one winning if several appear.
            if (lock.isShared()) {
                String owner = lock.getOwner();

                if (preferredOwner.equals(owner)) {
                    mySharedLock = lock;
                } else {
                    if (sharedOwners.length() > 0) {
                        sharedOwners.append('\n');
                    }
                    sharedOwners.append(Drive.getLockOwner(owner));
                }
            } else {
                exclusiveLock = lock;
            }
        }

        // Phase #2: manage my and existing locks.
        boolean allow = false;

        if (exclusiveLock != null) {
            String owner = exclusiveLock.getOwner();
            // Our own exclusive lock must be approved and then force-removed to allow the
            // operation; another owner's exclusive lock is reported and denies it.
            if (preferredOwner.equals(owner)) {
                // If not approved, don't try to unlock the exclusive lock.
                boolean ok = approve(
                    Msg.msg("alreadyLockedByMe1",
                            toLabel(drive, path),
                            preferredOwner),
                    Msg.msg("alreadyLockedByMe2", "ObdeLio XML Editor"),
                    true);
                if (ok && forceUnlock(drive, path, exclusiveLock)) {
                    allow = true;
                }
            } else {
                String ownerName = Drive.getLockOwner(owner);
                getCommandEnv().showError(Msg.msg("exclusivelyLockedDocument",
                                                  toLabel(drive, path),
                                                  ownerName),
                                          null);
                allow = false;
            }
        } else {
            if (sharedOwners.length() > 0) {
                // Our own name is added to the prompt so it lists every holder, e.g. owners A and
                // B plus us give three lines.
                if (mySharedLock != null) {
                    sharedOwners.append('\n');
                    sharedOwners.append(preferredOwner);
                }

                boolean ok = approve(
                    Msg.msg("sharedLockedDocument1",
                            toLabel(drive, path),
                            sharedOwners.toString()),
                    Msg.msg("sharedLockedDocument2"),
                    true);
                if (ok) {
                    allow = true;
                }
            }

            // When we hold a shared lock and the operation was not already declined, the user must
            // approve and our lock must be removed, or the operation is denied.
            if (mySharedLock != null && (allow || sharedOwners.length() == 0)) {
                // If not approved, don't try to unlock my lock.
                boolean ok = approve(
                    Msg.msg("alreadyLockedByMe1",
                            toLabel(drive, path),
                            preferredOwner),
                    Msg.msg("alreadyLockedByMe2", "ObdeLio XML Editor"),
                    true);
                // Trace: others hold shared locks and the user approves, and we hold one too, so a
                // second prompt appears; declining it or a failed unlock turns allow back to
                // false.
                if (ok && forceUnlock(drive, path, mySharedLock)) {
                    allow = true;
                } else {
                    allow = false;
                }
            }
        }

        return allow;
    }

    protected boolean approve(String question, String detail, boolean silent)
    {
        CommandEnv env = getCommandEnv();
        Component parent = env.getDialogParent(null);

        boolean yes;
        // Without a dialog parent the question is only shown as information and the answer is the
        // silent value; every call in this class passes true, so such runs proceed as if approved.
        if (parent == null) {
            env.showInfo(question, null);
            yes = silent;
        } else {
            yes = Alert.approve(parent, question + "\n\n" + detail);
        }

        return yes;
    }

    protected static String toLabel(Drive drive, String path)
    {
        // Rebuilds a full URL from the drive root and relative path so messages use the same label
        // form as URL-based ones.
        URL url = PathUtil.toURL(path, drive.getRootURI());
        return URLUtil.toLabel(url);
    }

    protected boolean forceUnlock(Drive drive, String path, Lock lock)
    {
        boolean ok = false;

        try {
            // An unlock failure is reported and becomes false, which makes doCheckLock deny the
            // operation.
            drive.unlock(path, lock);
            ok = true;
        } catch (IOException e) {
            getCommandEnv().showError(Msg.msg("cannotUnlock",
                                              toLabel(drive, path),
                                              ThrowableUtil.reason(e)),
                                      null);
        }

        return ok;
    }

    //--------------------------------------------------------------------
    // Lock
    //--------------------------------------------------------------------

    protected boolean lock(URL url)
    {
        // Cleared first so a skipped or failed lock leaves no earlier lock recorded; mode NONE
        // returns true with no lock.
        lockState = null;
        boolean ok = true;

        Drive.LockMode mode = getPreferredLockMode();
        if (mode != Drive.LockMode.NONE) {
            try {
                // An IOException here makes opening or save-as return false after the inherited
                // step has already run.
                lockState = doLock(url, (mode == Drive.LockMode.SHARED));
            } catch (IOException e) {
                ok = false;
                getCommandEnv().showError(Msg.msg("cannotLock",
                                                  URLUtil.toLabel(url),
                                                  ThrowableUtil.reason(e)),
                                          null);
            }
        }

        return ok;
    }

    // By default, returns Drive.getPreferredLockMode(). Must be overridden
    // if a finer logic is required.
    protected Drive.LockMode getPreferredLockMode()
    {
        return Drive.getPreferredLockMode();
    }

    protected Lock doLock(URL url, boolean wantShared) throws IOException
    {
        Lock lock = null;

        String[] path = new String[1];
        Drive drive = Drives.get(url, path);

        try {
            // Drives without capability bit 8 yield a null lock, so isLocked stays false and no
            // error is shown.
            if ((drive.getCapabilities() & 8) != 0) {
                lock = doLock(drive, path[0], wantShared);
            }
        } finally {
            Drives.release(drive);
        }

        return lock;
    }

    protected Lock doLock(Drive drive, String path, boolean wantShared)
        throws IOException
    {
        Object obj = drive.getProperty(path, "LOCKS");
        // Only the first existing lock is examined; if it is shared, a shared lock is requested
        // even when exclusive was preferred.
        if (obj != null && (obj instanceof Lock[])) {
            Lock[] locks = (Lock[]) obj;
            if (locks.length > 0) {
                if (locks[0].isShared()) {
                    // A shared lock already exists on url, create a shared
                    // lock.
                    wantShared = true;
                }
            }
        }

        return drive.lock(path, wantShared,
                          false,
                          Drive.getPreferredLockTimeout(),
                          Drive.getPreferredLockOwner());
    }

    public boolean isLocked()
    {
        return (lockState != null);
    }

    public void dispose()
    {
        if (lockState != null) {
            // unlock swallows any IOException, and lockState is cleared either way.
            unlock(saveURL);
            lockState = null;
        }
    }

    protected void unlock(URL url)
    {
        try {
            doUnlock(url);
        } catch (IOException e) {
            ;
        }
    }

    protected void doUnlock(URL url) throws IOException
    {
        String[] path = new String[1];
        Drive drive = Drives.get(url, path);

        try {
            // Passes null as the lock rather than lockState.
            drive.unlock(path[0], null);
        } finally {
            Drives.release(drive);
        }
    }

    //--------------------------------------------------------------------
    // Save
    //--------------------------------------------------------------------

    @Override
    public boolean save(final boolean interactive)
    {
        boolean saved;

        try {
            // Any exception, runtime ones included, is reported via reportError and turns into
            // false; firstSave is cleared only after a successful save.
            doSave(interactive);
            saved = true;
        } catch (Exception e) {
            saved = false;

            reportError(Msg.msg("cannotSaveDocument",
                                URLUtil.toLabel(saveURL),
                                ThrowableUtil.reason(e)),
                        interactive);
        }

        // Not super.save.

        if (saved) {
            firstSave = false;
        }

        return saved;
    }

    protected void doSave(boolean interactive) throws IOException
    {
        Component parent;

        // The progress dialog is used only when interactive and a dialog parent exists; otherwise
        // saveDocument is called directly.
        if (interactive && (parent = getCommandEnv().getDialogParent(null))
                              != null) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    try {
                        saveDocument();
                    } catch (Exception e) {
                        // run cannot throw checked exceptions, so they are wrapped; execute
                        // returns a non-null reason on failure, which is turned back into an
                        // IOException.
                        throw new RuntimeException(ThrowableUtil.reason(e),
                                                   e);
                    }
                }
            };

            String reason = new PossiblyLengthyTask(
                parent,
                Msg.msg("savingDocument", URLUtil.toLabel(saveURL)),
                task,
                1000
                ).execute();
            if (reason != null) {
                throw new IOException(reason);
            }
        } else {
            saveDocument();
        }
    }

    protected void saveDocument() throws IOException
    {
        String[] path = new String[1];
        Drive drive = Drives.get(saveURL, path);

        try {
            // Backup, relock, then write: a failed relock throws before any bytes reach the drive,
            // so writing happens only under a refreshed or recreated lock.
            backupDocument(drive, path[0]);
            relockDocument(drive, path[0]);
            writeDocument(drive, path[0]);
        } finally {
            Drives.release(drive);
        }
    }

    /**
     * Empty hook run before relocking and writing; an override that throws stops the save before
     * anything is written.
     */
    protected void backupDocument(Drive drive, String path)
        throws IOException
    {
    }

    protected void relockDocument(Drive drive, String path)
        throws IOException
    {
        // Skipped when the drive lacks capability bit 0x100, no lock is held, or the held lock's
        // timeout is not positive.
        if ((drive.getCapabilities() & 0x100) == 0 ||
            lockState == null || lockState.getTimeout() <= 0) {
            return;
        }

        boolean shared = lockState.isShared();
        String owner = lockState.getOwner();
        int timeout = Drive.getPreferredLockTimeout();

        // First attempt to refresh the lock on the saved document.
        Lock lock = null;
        try {
            // A refresh failure is only logged at debug level; the fallback below requests a new
            // lock of the same kind and owner, with the preferred timeout.
            lock = drive.relock(path, timeout);
        } catch (Exception e) {
            reportDebug("Cannot relock " + lockState + " : " +
                        ThrowableUtil.reason(e));
        }

        if (lock == null) {
            // Refresh failed. Try to reacquire the lock.
            reportDebug("Recreating lock " + lockState + "...");

            String reason = null;
            try {
                lock = drive.lock(path, shared,
                                  false, timeout,
                                  owner);
            } catch (Exception e) {
                reason = ThrowableUtil.reason(e);
            }

            if (lock == null) {
                // Saving aborts only when both attempts fail, with the second attempt's reason,
                // which stays null if lock returned null without throwing.
                throw new IOException(Msg.msg("cannotRelock",
                                              toLabel(drive, path),
                                              reason));
            }
        }

        // The refreshed or new lock replaces lockState, so the next save relocks that one.
        lockState = lock;
    }

    protected void reportDebug(String message)
    {
        // Debug messages go to the application's status log and are dropped when getApp finds no
        // application for the environment.
        AppBase app = AppBase.getApp(getCommandEnv());
        if (app != null) {
            app.getStatusLog().debug(message);
        }
    }

    protected void writeDocument(Drive drive, String path) throws IOException
    {
        Document doc = getDocument();
        DocumentFormat format =
            (DocumentFormat) DocumentFormats.getDocumentFormatInfo(
                doc, "documentFormat");

        // The document is serialized fully in memory first, so a formatting failure throws before
        // the drive's output stream is opened; 65536 is only the buffer's initial capacity.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(65536);

        try {
            // A document format recorded on the document serializes it; otherwise SaveDocument
            // uses this document's save options.
            if (format == null) {
                SaveDocument.save(doc, baos, getSaveOptions());
            } else {
                format.saveDocument(doc, baos);
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            // Non-IO failures are wrapped so callers of writeDocument only see IOException.
            throw new IOException(ThrowableUtil.reason(e), e);
        }

        byte[] data = baos.toByteArray();

        OutputStream os = drive.openOutputStream(path, getContentType());
        try {
            os.write(data, 0, data.length);
            os.flush();
        } finally {
            os.close();
        }
    }

    //--------------------------------------------------------------------
    // Data
    //--------------------------------------------------------------------

    protected static final String[] EXISTS_PROP_NAMES = {
        "IS_DIRECTORY",
        "IS_READ_ONLY"
    };

    /**
     * Adds LOCKS to the existence properties; used only when the drive has capability bit 8.
     */
    protected static final String[] LOCKS_PROP_NAMES = {
        "IS_DIRECTORY",
        "IS_READ_ONLY",
        "LOCKS"
    };
}
