package com.obdelio.xmleditapp.vdrive.dialog;

import com.obdelio.guiutil.PossiblyLengthyTask;
import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ProgressMonitor;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xmleditapp.vdrive.Drive;
import com.obdelio.xmleditapp.vdrive.Drives;
import com.obdelio.xmleditapp.vdrive.PathUtil;

import java.awt.Component;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;

/**
 * Copies files, given as (source URL, destination URL) pairs, to destinations served by a
 * {@link Drive}.
 */
public final class FileTransfer {
    /**
     * What a transfer is called in its messages.
     */
    public enum Label {
        UPLOAD, DOWNLOAD, COPY
    }

    /**
     * Name of the log of the transfer messages.
     */
    public static final String LOG_NAME = "File Transfer";

    /**
     * Flag: the missing folders of the destinations are created.
     */
    public static final int CREATE_FOLDERS = 1;

    private final URL[] srcDst;
    private final String[] contentTypes;
    private final int flags;
    private final Label label;

    /**
     * @param srcDst source URL at 2*i, destination URL at 2*i+1
     * @param contentTypes MIME type of source i, or null if unknown; the array may be null
     * @param flags {@link #CREATE_FOLDERS} or 0
     */
    public FileTransfer(URL[] srcDst, String[] contentTypes, int flags, Label label) {
        this.srcDst = srcDst;
        this.contentTypes = contentTypes;
        this.flags = flags;
        this.label = label;
    }

    public FileTransfer(URL src, URL dst, String contentType, int flags, Label label) {
        this(new URL[] { src, dst }, new String[] { contentType }, flags, label);
    }

    /**
     * Runs the transfer, showing a progress dialog over parent after delayMillis. Returns null on
     * success, otherwise the reason of the failure.
     *
     * @param logName name of the log receiving the messages of the transfer
     */
    public String execute(Component parent, int delayMillis, final String logName) {
        PossiblyLengthyTask.MonitoredRunnable task =
            new PossiblyLengthyTask.MonitoredRunnable() {
                public void run() {}

                public void run(ProgressMonitor monitor) throws Exception {
                    String error = execute(monitor);
                    if (error != null) {
                        throw new IOException(error);
                    }
                }

                public String getMessageLog() {
                    return logName;
                }
            };
        return new PossiblyLengthyTask(parent, Msg.msg("FT." + label), task,
                                       delayMillis).execute();
    }

    /**
     * Runs the transfer in the current thread, reporting its progress to monitor. Returns null
     * on success, otherwise the reason of the failure.
     */
    public String execute(ProgressMonitor monitor) {
        HashMap<String, Drive> drives = new HashMap<String, Drive>();
        int count = srcDst.length / 2;
        monitor.start();
        try {
            if (!monitor.stepCount(count)) {
                return Msg.msg("FT.canceled");
            }
            for (int i = 0; i < count; ++i) {
                URL src = srcDst[2*i];
                URL dst = srcDst[2*i + 1];
                String contentType = (contentTypes == null) ? null : contentTypes[i];

                if (!monitor.message(Msg.msg("FT.transfering", URLUtil.toLabel(src),
                                             URLUtil.toLabel(dst)),
                                     Console.MessageType.INFO)) {
                    return Msg.msg("FT.canceled");
                }
                try {
                    transfer(src, dst, contentType, drives);
                } catch (IOException e) {
                    String error = Msg.msg("FT.cannotTransfer", URLUtil.toLabel(src),
                                           URLUtil.toLabel(dst), ThrowableUtil.reason(e));
                    monitor.message(error, Console.MessageType.ERROR);
                    return error;
                }
                if (!monitor.step(i + 1)) {
                    return Msg.msg("FT.canceled");
                }
            }
            return null;
        } finally {
            for (Drive drive : drives.values()) {
                Drives.release(drive);
            }
            monitor.stop();
        }
    }

    private void transfer(URL src, URL dst, String contentType, HashMap<String, Drive> drives)
        throws IOException {
        String[] path = new String[1];
        String root = URLUtil.getRoot(dst).toExternalForm();
        Drive drive = drives.get(root);
        if (drive == null) {
            drive = Drives.get(dst, path);
            drives.put(root, drive);
        } else {
            try {
                path[0] = PathUtil.fromURI(dst.toURI(), drive.getRootURI());
            } catch (Exception e) {
                throw new IOException(e.getMessage());
            }
            if (path[0] == null) {
                throw new IOException(Msg.msg("FT.notInDrive", dst));
            }
        }

        if ((flags & CREATE_FOLDERS) != 0) {
            String parent = PathUtil.getParent(path[0]);
            if (parent != null && !"/".equals(parent)) {
                drive.mkdirs(parent);
            }
        }

        InputStream in = URLUtil.openStreamNoCache(src);
        try {
            OutputStream out = drive.openOutputStream(path[0], contentType);
            try {
                FileUtil.copyBytes(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
