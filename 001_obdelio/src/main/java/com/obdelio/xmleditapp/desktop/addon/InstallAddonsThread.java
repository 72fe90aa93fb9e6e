/*
 * Installs and uninstalls addons on a background thread, in three phases that share one error
 * list. First, every addon to add whose location is not a file URL is downloaded as a zip into a
 * temporary directory, and its location is rewritten to point at the local copy. Second, every
 * addon to remove is marked as removed in its directory. Third, every addon to add is copied from
 * a directory or unzipped into a new directory under userAddonDir, and then its post-install
 * command runs. Errors from the first or second phase stop the run before the next phase, and
 * cancel is checked before each item.
 */
package com.obdelio.xmleditapp.desktop.addon;

import com.obdelio.guiutil.ThreadMonitorDialog;
import com.obdelio.util.FileUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.Zip;
import com.obdelio.xmleditapp.base.ScanFiles;
import com.obdelio.xmleditapp.edition.Edition;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * A task that downloads/unzips/copies/uninstalls Addons in a background thread.
 */
final class InstallAddonsThread extends ProcessAddonsThread {
    /**
     * Addons to process; each is selected by FLAG_ADD and/or FLAG_REMOVE in its flags. The
     * location of each downloaded addon is rewritten in place, so the caller's objects change too.
     */
    private final Addon[] installTasks;

    /**
     * Filled in phase three only with addons whose files were copied or unzipped and whose
     * post-install step succeeded; getAddedTasks returns this live list.
     */
    private ArrayList<Addon> addedTasks; // Of Addons
    /**
     * Addons that ScanFiles.markAsRemoved reported as removed in phase two.
     */
    private ArrayList<Addon> removedTasks; // Of Addons

    /**
     * Progress units given to each remote download, against one unit per local install or
     * uninstall; e.g. three tasks, two of them remote, give progressMax 3 + 20 = 23.
     */
    private final static int DOWNLOAD_STEPS = 10;

    public InstallAddonsThread(Addon[] installTasks, File userAddonDir,
                               File systemAddonDir,
                               ThreadMonitorDialog monitorDialog) {
        super(userAddonDir, systemAddonDir, monitorDialog,
              InstallAddonsThread.class.getSimpleName());
        this.installTasks = installTasks;

        addedTasks = new ArrayList<Addon>();
        removedTasks = new ArrayList<Addon>();
    }

    @Override
    public void run() {
        // Temporary download directory. null if it cannot be created.
        File downloadDir = null;

        try {
            // Reserves a unique temp name, then deletes the file so the same path can be created
            // again as a directory; if mkdir fails, downloadDir stays null and doRun is skipped
            // with a single error.
            downloadDir = File.createTempFile("xxedownload", "").getCanonicalFile();
            downloadDir.delete();
            if (!downloadDir.mkdir()) {
                downloadDir = null;
            }
        } catch (IOException ignored) {
        }

        ArrayList<String> errorList = new ArrayList<String>();

        if (downloadDir == null) {
            errorList.add(Msg.msg("cannotCreateDir", downloadDir));
        } else {
            try {
                doRun(downloadDir, errorList);
            } finally {
                // The finally deletes the download directory and any archives in it, even when
                // doRun returns early on cancel or on errors.
                FileUtil.doDeleteFileOrDir(downloadDir);
            }
        }

        // doRun also sets errors at its end; setting it here covers doRun's early returns and the
        // case where no directory was created.
        errors = new String[errorList.size()];
        errorList.toArray(errors);
    }

    private void doRun(File downloadDir, ArrayList<String> errorList) {
        // progress counts finished units. progressMax starts at one unit per task and grows by
        // DOWNLOAD_STEPS for each addon that must be fetched over a non-file URL.
        int progress = 0;
        int progressMax = installTasks.length;
        boolean downloading = false;

        for (Addon addon : installTasks) {
            if ((addon.flags & Addon.FLAG_ADD) != 0) {
                if (!"file".equals(addon.location.getProtocol())) {
                    progressMax += DOWNLOAD_STEPS;
                    downloading = true;
                }
            }
        }

        //(1) Download necessary archives.

        if (downloading) {
            for (Addon addon : installTasks) {
                if ((addon.flags & Addon.FLAG_ADD) != 0) {
                    if (!"file".equals(addon.location.getProtocol())) {
                        String title = Msg.msg("downloadingAddon",
                                               URLUtil.toDisplayForm(addon.location));
                        feedback(title);

                        // Cancel is checked after each item is announced, so a cancelled run stops
                        // before the next download, and nothing has been installed or removed yet.
                        if ((monitorDialog != null) && monitorDialog.isCanceled()) {
                            return;
                        }

                        // Start of this download's segment of the bar; doDownloadFile moves
                        // progress within progressMin to progressMin + DOWNLOAD_STEPS.
                        int progressMin = progress;

                        progress += DOWNLOAD_STEPS;

                        String baseName = URLUtil.getBaseName(addon.location);

                        // Only URLs whose last path name ends in .zip, in any case, are fetched;
                        // any other URL is reported as not a zip.
                        if (((baseName != null) &&
                             baseName.toLowerCase().endsWith(".zip"))) {
                            File downloaded = new File(downloadDir, baseName);

                            try {
                                downloadFile(addon.location, downloaded,
                                             progressMin, progressMax);

                                // Points the addon at the local archive, so phase three treats it
                                // like any local zip.
                                addon.location = FileUtil.fileToURL(downloaded);
                            } catch (IOException ex) {
                                String reason = Msg.msg("cannotDownloadAddon",
                                                        URLUtil.toDisplayForm(addon.location),
                                                        downloaded,
                                                        ThrowableUtil.reason(ex));
                                addError(title, reason, errorList);
                            }
                        } else {
                            String reason = Msg.msg("notAZip",
                                                    URLUtil.toDisplayForm(addon.location));
                            addError(title, reason, errorList);
                        }

                        feedback(progress, progressMax);
                    }
                }
            }

            // A single failed download stops the run before anything is uninstalled or installed.
            if (errorList.size() > 0) {
                return;
            }
        }

        //(2) Uninstall addons.

        if (monitorDialog != null) {
            monitorDialog.setCancelMaxDuration(-1);
        }

        for (Addon addon : installTasks) {
            if ((addon.flags & Addon.FLAG_REMOVE) != 0) {
                String title = Msg.msg("uninstallingAddon", addon.name,
                                       addon.version,
                                       URLUtil.toLabel(addon.location));
                feedback(title);

                if ((monitorDialog != null) && monitorDialog.isCanceled()) {
                    return;
                }

                // Only a location that maps to an existing local directory can be uninstalled; the
                // boolean returned by ScanFiles.markAsRemoved decides whether the addon counts as
                // removed.
                File addonDir = URLUtil.urlToFile(addon.location);

                if ((addonDir != null) && addonDir.isDirectory()) {
                    if (ScanFiles.markAsRemoved(addonDir, addon.specFileName)) {
                        removedTasks.add(addon);
                    } else {
                        String reason = Msg.msg("cannotUninstallAddon",
                                                addon.name, addon.version,
                                                addonDir);
                        addError(title, reason, errorList);
                    }
                } else {
                    String reason = Msg.msg("notADir",
                                            URLUtil.toDisplayForm(addon.location));
                    addError(title, reason, errorList);
                }

                progress++;
                feedback(progress, progressMax);
            }
        }

        // Uninstall errors return here, so no addon is installed after a removal has failed.
        if (errorList.size() > 0) {
            return;
        }

        //(3) Install addons from directories or zip archives.

        Edition.getVersionNumberNoLevel();

        for (Addon addon : installTasks) {
            if ((addon.flags & Addon.FLAG_ADD) != 0) {
                File installDir = null;
                boolean unzip = false;
                File originalAddon = null;
                String reason = null;

                // By now the location is a file URL, either from the start or after download. A
                // null result leaves installDir null, which leads to the generic cannot-create
                // error below.
                File addonFile = URLUtil.urlToFile(addon.location);

                if (addonFile != null) {
                    boolean ok = true;

                    if (addonFile.isDirectory()) {
                        String[] names = addonFile.list();

                        // A directory with zero or one entry is rejected, and so is a null
                        // listing, which File.list returns when the directory cannot be read.
                        if (names == null || names.length <= 1) {
                            ok = false;
                            reason = Msg.msg("notAnAddonDir", addonFile);
                        }

                        if (ok) {
                            // A directory install keeps the source directory's own name under
                            // userAddonDir.
                            installDir = new File(userAddonDir,
                                                  addonFile.getName());
                            unzip = false;
                            originalAddon = addonFile;
                        }
                    } else {
                        // One-element arrays serve as out parameters: the loader returns the addon
                        // described inside the archive and stores its target directory name in
                        // targetDirName[0].
                        Addon[] tmpAddon = new Addon[1];
                        String[] targetDirName = new String[1];

                        try {
                            tmpAddon[0] = (new Addon.Loader()).
                                          loadFromZipFile(addonFile,
                                                          targetDirName);
                        } catch (Exception ex) {
                            ok = false;
                            reason = Msg.msg("notAnAddon",
                                             addonFile,
                                             ThrowableUtil.reason(ex));
                        }

                        // The archive must describe an addon equal to the selected one under
                        // Addon.equals; otherwise it is refused as unexpected.
                        if (ok && !addon.equals(tmpAddon[0])) {
                            ok = false;
                            reason = Msg.msg("unexpectedAddon",
                                             addonFile,
                                             addon.name, addon.version);
                        }

                        if (ok) {
                            installDir = new File(userAddonDir,
                                                  targetDirName[0]);
                            unzip = true;
                            originalAddon = addonFile;
                        }
                    }
                }

                // Find a free directory name by appending a numeric suffix.
                if ((installDir != null) && installDir.exists()) {
                    // When the name is taken, the code tries dirPrefix-2 up to dirPrefix-100,
                    // because the suffix is 1+i. For example, if foo and foo-2 exist, foo-3 is
                    // used. If every name is taken, installDir stays null.
                    String dirPrefix = installDir.getPath();

                    installDir = null;

                    for (int i = 1; i < 100; ++i) {
                        File tmpDir = new File(dirPrefix + "-" + Integer.toString(1+i));

                        if (!tmpDir.exists()) {
                            installDir = tmpDir;
                            break;
                        }
                    }
                }

                // mkdir also fails if the directory appeared in the meantime; installDir then
                // becomes null and the addon is reported as failed.
                if ((installDir != null) && !installDir.mkdir()) {
                    installDir = null;
                }

                String title = Msg.msg("installingAddon", addon.name,
                    addon.version, URLUtil.toLabel(addon.location),
                        installDir == null ? userAddonDir : installDir);
                feedback(title);

                // On cancel, the directory just created, still empty, is deleted before returning.
                if ((monitorDialog != null) && monitorDialog.isCanceled()) {
                    if (installDir != null) {
                        installDir.delete();
                    }
                    return;
                }

                if (installDir == null) {
                    // A more specific reason set by the checks above takes precedence over the
                    // generic message.
                    if (reason == null) {
                        reason = Msg.msg("cannotCreateAddonDir",
                                         userAddonDir, addon.name, addon.version);
                    }

                    addError(title, reason, errorList);
                } else {
                    try {
                        if (unzip) {
                            unzipAddon(originalAddon, installDir);
                        } else {
                            copyAllFiles(originalAddon, installDir);
                        }

                        // The post-install step runs only after the files are in place, and its
                        // failure is handled like a copy failure.
                        postInstall(addon, installDir);

                        addedTasks.add(addon);//only if succeed!
                    } catch (Exception ex) {
                        reason = Msg.msg("cannotInstallAddon",
                                         addon.name, addon.version,
                                         originalAddon, installDir,
                                         ThrowableUtil.reason(ex));
                        addError(title, reason, errorList);

                        // A failed install deletes its whole directory, so no partial addon is
                        // left in userAddonDir.
                        FileUtil.doDeleteFileOrDir(installDir);
                    }
                }

                progress++;
                feedback(progress, progressMax);
            }
        }

        errors = new String[errorList.size()];
        errorList.toArray(errors);
    }

    /**
     * getContentLength returns -1 when the server gives no length, which turns off progress
     * reporting in doDownloadFile. The stream is closed in finally whether or not the copy
     * succeeds.
     */
    private void downloadFile(URL location, File destination,
                              int progressMin, int progressMax)
                                  throws IOException {
        URLConnection con = location.openConnection();
        int length = con.getContentLength();

        InputStream in = con.getInputStream();
        try {
            doDownloadFile(in, length, destination, progressMin, progressMax);
        } finally {
            in.close();
        }
    }

    private void doDownloadFile(InputStream in, int length,
                                File destination,
                                int progressMin, int progressMax)
                                    throws IOException {
        // Copies the stream to destination in 64 KiB chunks, replacing any existing file.
        FileOutputStream out = new FileOutputStream(destination);

        byte[] b = new byte[64*1024];
        int total = 0, count;

        NumberFormat nf = null;
        String mbLength = null;
        long clock = 0;

        // Speed and time display is set up only for a known positive length. mbLength holds the
        // length in KiB formatted for the default locale; e.g. 5,000,000 bytes give 4,882, and
        // 1,024 bytes or fewer give 1.
        if (length > 0) {
            nf = NumberFormat.getIntegerInstance();
            mbLength = "1";
            if (length > 1024) {
                mbLength = nf.format(length / 1024);
            }
            monitorDialog.animateLastLine(Msg.msg("bytesDownloaded",
                "0", mbLength, "0", "00:00"), true);
            clock = System.currentTimeMillis();
        }

        try {
            while ((count = in.read(b)) != -1) {
                out.write(b, 0, count);

                total += count;

                //Progress is only reported while total does not exceed length.
                if ((length > 0) && (total > 0) && (total <= length)) {
                    // Scales bytes into this download's segment; e.g. length 1,000,000 and total
                    // 250,000 give 250,000 * 10 / 1,000,000 = 2 units past progressMin.
                    feedback(progressMin + (total * DOWNLOAD_STEPS / length),
                             progressMax);

                    long period = System.currentTimeMillis() - clock;

                    if (period > 0L) {
                        // Speed in KiB/s, rounded to the nearest integer; e.g. 512,000 bytes in
                        // 2,000 ms give 500 / 2 = 250.
                        int kbSpeed = (int) ((((double)total) / 1024.0) /
                                             (((double)period) / 1000.0) +
                                             .5);
                        // length * period / total is the projected total time, so this is the time
                        // left in seconds; e.g. length 1,000,000 and total 250,000 after 4,000 ms
                        // give (16,000 - 4,000) / 1000 = 12.
                        int remaining = (int) ((length * period / total -
                                                period) / 1000L);

                        StringBuilder buf = new StringBuilder();

                        // Hours appear only above 3600 s, giving HH:MM:SS; otherwise the format is
                        // MM:SS. For example, 3725 s gives 01:02:05 and 125 s gives 02:05.
                        if (remaining > 3600) {
                            String h = Integer.toString(remaining / 3600);
                            if (h.length() < 2) buf.append('0');
                            buf.append(h);
                            buf.append(':');

                            remaining %= 3600;
                        }

                        String m = Integer.toString(remaining / 60);
                        if (m.length() < 2) buf.append('0');
                        buf.append(m);
                        buf.append(':');

                        String s = Integer.toString(remaining % 60);
                        if (s.length() < 2) buf.append('0');
                        buf.append(s);

                        monitorDialog.animateLastLine(Msg.msg("bytesDownloaded",
                            nf.format(total / 1024), mbLength,
                                nf.format(kbSpeed), buf.toString()), false);
                    }
                }
            }

            out.flush();
        } finally {
            out.close();
            // Clears the animated line in finally, so it is removed after both finished and failed
            // downloads.
            monitorDialog.animateLastLine(null, false);
        }
    }

    /**
     * Requires the unzipped archive to hold exactly one top-level directory, then moves that
     * directory's contents up into installDir.
     */
    private static void unzipAddon(File addon, File installDir)
                                    throws IOException {
        // installDir is empty and exists !
        Zip.unzip(addon, installDir);

        // Flatten one directory
        File[] files = installDir.listFiles();

        if (files == null) {
            throw new IOException("cannot list directory '" + installDir + "'");
        } else if (files.length != 1 || !(files[0].isDirectory())) {
            throw new IOException("expected '" + addon + "' to contain a single directory");
        }

        File bogusDir = files[0];
        // The wrapper directory is first renamed to a base-36 timestamp name, so an entry inside
        // it that has the wrapper's own name can be moved up without a clash.
        File tmpDir = new File(installDir, "__UNZIP__" + Long.toString(System.currentTimeMillis(), Character.MAX_RADIX));

        if (!ScanFiles.retryRename(bogusDir, tmpDir)) {
            throw new IOException("cannot rename '" + bogusDir + "' to '" + tmpDir + "'");
        }

        files = tmpDir.listFiles();

        if (files == null) {
            throw new IOException("cannot list directory '" + tmpDir + "'");
        }

        for (File f : files) {
            File dest = new File(installDir, f.getName());

            if (!ScanFiles.retryRename(f, dest)) {
                throw new IOException("cannot rename '" + f + "' to '" + dest + "'");
            }
        }

        // delete succeeds only when every entry has been moved out and tmpDir is empty.
        if (!tmpDir.delete()) {
            throw new IOException("cannot delete directory '" + tmpDir + "'");
        }
    }

    private static void copyAllFiles(File sourceDir, File installDir)
                                     throws IOException {
        // Copies each entry inside sourceDir, not sourceDir itself, into installDir.
        File[] files = FileUtil.checkedListFiles(sourceDir);

        for (File file : files) {
            FileUtil.copyFileOrDir(file, new File(installDir, file.getName()), false);
        }
    }

    /**
     * Uses the post-install command of the first platform that matches; if there are no platforms,
     * or the matching platform has no command, there is nothing to run.
     */
    private void postInstall(Addon addon, File installDir)
                             throws IOException, InterruptedException {
        if (addon.platforms == null) {
            return;
        }

        String postInstallShell = null;

        for (Addon.Platform platform : addon.platforms) {
            if (platform.match()) {
                postInstallShell = platform.postInstallShell;
                break;
            }
        }

        if (postInstallShell == null) {
            return;
        }

        feedback(Msg.msg("executingPostInstallShell", postInstallShell));

        String[] output = new String[2];
        // The command runs with installDir as its working directory. output[1] is reported before
        // output[0], and any nonzero status makes the install fail.
        int status = SystemUtil.shellExec(postInstallShell, null,
                                          installDir, output);
        String msg;

        msg = output[1];
        if (msg != null && msg.length() > 0) {
            feedback(msg);
        }

        msg = output[0];
        if (msg != null && msg.length() > 0) {
            feedback(msg);
        }

        if (status != 0) {
            throw new IOException(Msg.msg("postInstallShellFailed",
                                          postInstallShell, status));
        }
    }


    ////////////////////////////////////////////////////////////////////////
    // getAddedTasks() and getRemovedTasks()
    ////////////////////////////////////////////////////////////////////////

    public List<Addon> getRemovedTasks() {
        // Returns the live list, which run fills, so read it only after the thread has finished.
        return removedTasks;
    }

    public List<Addon> getAddedTasks() {
        return addedTasks;
    }
}
