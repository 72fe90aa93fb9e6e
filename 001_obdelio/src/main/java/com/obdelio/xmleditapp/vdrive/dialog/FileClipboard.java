package com.obdelio.xmleditapp.vdrive.dialog;

import com.obdelio.xmleditapp.vdrive.Drive;
import com.obdelio.xmleditapp.vdrive.FileInfo;
import com.obdelio.xmleditapp.vdrive.PathUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds the files cut or copied in a file browser, until they are pasted, and tells its
 * listeners about the changes made to the files.
 */
public class FileClipboard {
    /**
     * Told about the changes of a file clipboard and of the files.
     */
    public interface Listener {
        void fileClipboardChanged(FileClipboard fileClipboard);

        /**
         * The contents of folder of drive have been changed by source.
         */
        void folderChanged(Object source, Drive drive, String folder);

        /**
         * The files at fileURIs have been copied, or moved if moved is true, by source.
         */
        void fileTransfered(Object source, boolean moved, URI[] fileURIs);
    }

    private static final FileClipboard shared = new FileClipboard();

    private final ArrayList<Listener> listeners = new ArrayList<Listener>();
    private URI[] uris;
    private boolean cut;

    /**
     * Returns the clipboard shared by the file browsers of the application.
     */
    public static FileClipboard getShared() {
        return shared;
    }

    public synchronized void addListener(Listener listener) {
        listeners.add(listener);
    }

    public synchronized void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    private synchronized Listener[] getListeners() {
        return listeners.toArray(new Listener[listeners.size()]);
    }

    public synchronized boolean isEmpty() {
        return uris == null;
    }

    public void clear() {
        set(null, false);
    }

    public void setCut(Drive drive, FileInfo... files) {
        set(toURIs(drive, files), true);
    }

    public void setCopied(Drive drive, FileInfo... files) {
        set(toURIs(drive, files), false);
    }

    private static URI[] toURIs(Drive drive, FileInfo[] files) {
        URI[] list = new URI[files.length];
        for (int i = 0; i < files.length; ++i) {
            list[i] = toURI(drive, files[i]);
        }
        return list;
    }

    private static URI toURI(Drive drive, FileInfo file) {
        return PathUtil.toURI(file.getPath(), file.isDirectory(), drive.getRootURI());
    }

    private void set(URI[] uris, boolean cut) {
        synchronized (this) {
            this.uris = uris;
            this.cut = cut;
        }
        for (Listener listener : getListeners()) {
            listener.fileClipboardChanged(this);
        }
    }

    /**
     * Returns the files cut, or null.
     */
    public synchronized URI[] getCut() {
        return (uris != null && cut) ? uris.clone() : null;
    }

    /**
     * Returns the files copied, or null.
     */
    public synchronized URI[] getCopied() {
        return (uris != null && !cut) ? uris.clone() : null;
    }

    public synchronized boolean isCut(URI uri) {
        return cut && contains(uri);
    }

    public synchronized boolean isCopied(URI uri) {
        return !cut && contains(uri);
    }

    public boolean isCut(Drive drive, FileInfo file) {
        return isCut(toURI(drive, file));
    }

    public boolean isCopied(Drive drive, FileInfo file) {
        return isCopied(toURI(drive, file));
    }

    private boolean contains(URI uri) {
        if (uris == null) {
            return false;
        }
        List<URI> list = Arrays.asList(uris);
        return list.contains(uri);
    }

    public void notifyFolderChanged(Object source, Drive drive, String folder) {
        for (Listener listener : getListeners()) {
            listener.folderChanged(source, drive, folder);
        }
    }

    public void notifyFileTransfered(Object source, boolean moved, URI[] fileURIs) {
        for (Listener listener : getListeners()) {
            listener.fileTransfered(source, moved, fileURIs);
        }
    }
}
