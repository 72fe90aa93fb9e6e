/*
 * Gathers installed addons from the user and system addon directories, and available addons from a
 * local directory and remote catalogs, on a background thread. Sources are kept as (location,
 * destination collection) pairs and loaded in order. Installed addons are flagged for ownership,
 * symlinks, obsolescence and duplicates, then sorted. Available addons are pruned against
 * platform, obsolescence and what is already installed, flagged as upgrades where newer, sorted,
 * and cut to one entry per run of same addons. Results and errors are read through getters after
 * run finishes.
 */
package com.obdelio.xmleditapp.desktop.addon;

import com.obdelio.guiutil.ThreadMonitorDialog;
import com.obdelio.util.StringList;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.VersionNumber;
import com.obdelio.xmleditapp.edition.Edition;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

/**
 * A task that lists installed and available Addons in a thread.
 */
final class ListAddonsThread extends ProcessAddonsThread {
    /**
     * Local directory holding addons offered for install, as opposed to the installed user and
     * system directories.
     */
    private final File addonDir;
    /**
     * May be null, meaning there are no remote catalogs.
     */
    private final URL[] addonURLs;

    /**
     * Both stay null if run returns early on cancel.
     */
    private Addon[] installedAddons;
    private Addon[] availableAddons;

    public ListAddonsThread(File userAddonDir, File systemAddonDir,
                            File addonDir, URL[] addonURLs,
                            ThreadMonitorDialog monitorDialog) {
        super(userAddonDir, systemAddonDir, monitorDialog,
              ListAddonsThread.class.getSimpleName());
        this.addonDir = addonDir;
        this.addonURLs = addonURLs;
    }

    @Override
    public void run() {
        ArrayList<Addon> installedList = new ArrayList<Addon>();
        HashSet<Addon> availableSet = new HashSet<Addon>();
        ArrayList<String> errorList = new ArrayList<String>();

        Addon.Loader loader = new Addon.Loader();

        //Build a list of (searched location, set of Addons) pairs.
        //The latter collection is either installedList or availableSet.

        int userFlags = 0;
        int systemFlags = 0;
        // Flat array of (source, destination) pairs, sized for all three directories plus every
        // URL; i counts the slots actually used, since null directories are skipped.
        Object[] addonSources =
            new Object[2*(3 + ((addonURLs == null) ? 0 : addonURLs.length))];

        int i = 0;

        if (userAddonDir != null) {
            addonSources[i++] = userAddonDir;
            addonSources[i++] = installedList;
            // A user directory that cannot be written is still listed, but its addons are flagged
            // as not removable.
            userFlags = Addon.FLAG_USER_INSTALL;
            if (!ListAddonsThread.canWriteDir(userAddonDir)) {
                userFlags |= Addon.FLAG_CANNOT_REMOVE;
            }
        }

        if (systemAddonDir != null) {
            addonSources[i++] = systemAddonDir;
            addonSources[i++] = installedList;
            // Addons in the system directory are always flagged as not removable.
            systemFlags = Addon.FLAG_SYSTEM_INSTALL | Addon.FLAG_CANNOT_REMOVE;
        }

        if (addonDir != null) {
            addonSources[i++] = addonDir;
            addonSources[i++] = availableSet;
        }

        if (addonURLs != null) {
            for (URL url : addonURLs) {
                addonSources[i++] = url;
                addonSources[i++] = availableSet;
            }
        }

        int addonSourcesLength = i/2;

        // Sources are scanned in insertion order: the user directory first, then the system
        // directory, the available directory and the URLs.
        for (i = 0; i < 2 * addonSourcesLength; i += 2) {
            Object addonSource = addonSources[i];
            @SuppressWarnings("unchecked") Collection<Addon> dest = (Collection<Addon>) addonSources[i + 1];

            File dir = null;
            URL url = null;
            String location = null;
            if (addonSource instanceof File) {
                dir = (File) addonSource;
                location = Msg.msg("searchingAddonDir", dir);
            } else {
                url = (URL) addonSource;
                location = Msg.msg("readingAddonURL", url);
            }
            feedback(location);

            if ((monitorDialog != null) && monitorDialog.isCanceled()) {
                return;
            }

            Addon[] addons = null;
            int flags = 0;
            boolean markLocalAddon = false;
            boolean checkDistribution = false;

            try {
                if (dir != null) {
                    // Installed directories get ownership flags, symlink marking and distribution
                    // checks; the available directory is loaded with different loadAll options and
                    // gets none of these.
                    if (dest == installedList) {
                        flags = (dir == systemAddonDir) ? systemFlags : userFlags;
                        markLocalAddon = true;
                        checkDistribution = true;
                        addons = loader.loadAll(dir, false, true, true);
                    } else {
                        addons = loader.loadAll(dir, true, true, false);
                    }
                } else {
                    addons = ListAddonsThread.load(loader, url);
                }
            } catch (Exception ex) {
                String reason = ThrowableUtil.reason(ex);
                addError(location, reason, errorList);
            }

            if (addons != null) {
                ListAddonsThread.addAll(dest, addons,
                                        flags, markLocalAddon, checkDistribution);
            }

            // Progress counts sources; e.g. finishing the second of four reports 2 of 4.
            feedback((i/2) + 1, addonSourcesLength);
        }

        installedAddons = new Addon[installedList.size()];
        installedList.toArray(installedAddons);
        if (installedAddons.length > 1) {
            Arrays.sort(installedAddons);
        }

        //Mark duplicated Addons among installed Addons.

        for (Addon addon : installedAddons) {
            // A user-installed addon is a duplicate when the same addon is also installed
            // system-wide; both copies stay in the list.
            if (ListAddonsThread.isDuplicateAddon(addon, installedAddons)) {
                addon.flags |= Addon.FLAG_IS_DUPLICATE;
            }
        }

        ////////////////////////////////////////////////////////////////////
        //Cleanup availableAddons:
        //  Remove skipped and obsolete addons.
        //  Remove addons not matching the current platform.
        //  Mark "upgrade an installed addon" addons.
        //  Remove installed addons which version <= installed version.

        String[] standardAddonNames =
            Edition.SKIPPED_ADDON_NAMES[0];

        // availableSet is a HashSet, so entries equal under Addon.equals that came from several
        // sources have already been merged.
        Iterator<Addon> it = availableSet.iterator();

        while (it.hasNext()) {
            Addon addon = it.next();
            boolean remove = false;

            if (StringList.contains(standardAddonNames, addon.name) ||
                StringList.contains(ListAddonsThread.OBSOLETE_ADDONS, addon.name) ||
                ListAddonsThread.isObsoleteVersion(addon)) {
                remove = true;
            }

            // An addon that lists platforms is kept only if at least one of them matches; null
            // platforms means it is kept for any platform.
            if (!remove && (addon.platforms != null)) {
                remove = true;

                for (Addon.Platform platform : addon.platforms) {
                    if (platform.match()) {
                        remove = false;
                        break;
                    }
                }
            }

            boolean upgradable = false;
            boolean cannotRemove = false;

            if (!remove) {
                // For each installed copy of the same addon: a system copy removes the offer, a
                // newer offer marks an upgrade, and an equal or older offer is removed.
                for (Addon installedAddon : installedAddons) {
                    if (addon.isSameAddonAs(installedAddon)) {
                        if ((installedAddon.flags & Addon.FLAG_SYSTEM_INSTALL) != 0) {
                            remove = true;
                        } else if (addon.compareTo(installedAddon) > 0) {
                            upgradable = true;

                            if ((installedAddon.flags & Addon.FLAG_CANNOT_REMOVE) != 0) {
                                cannotRemove = true;//Cannot remove an installed addon located in some unwritable dir.
                            }
                        } else {
                            remove = true;
                        }
                    }
                }
            }

            if (!remove && upgradable) {
                addon.flags |= Addon.FLAG_IS_UPGRADE;
                if (cannotRemove) {
                    addon.flags |= Addon.FLAG_CANNOT_UPGRADE;
                }
            }

            // Offers without a location cannot be installed and are dropped.
            if (!remove && (addon.location == null)) {
                remove = true;
            }

            if (remove) {
                it.remove();
            }
        }

        availableAddons = new Addon[availableSet.size()];
        availableSet.toArray(availableAddons);
        if (availableAddons.length > 1) {
            Arrays.sort(availableAddons);
        }

        //Keep only the last addon of each run of same addons.
        i = availableAddons.length;
        Addon[] filtered = new Addon[i];
        int j = 0;
        // Only neighbouring entries are compared, so runs depend on the sort order. Each run
        // collapses to its last element; e.g. [a1, a2, b1] gives [a2, b1]. Setting i to k - 1
        // skips to the end of the run.
        for (i = 0; i < filtered.length; ++i) {
            int k = i + 1;
            while ((k < filtered.length) &&
                   availableAddons[k].isSameAddonAs(availableAddons[k - 1])) {
                k++;
            }
            filtered[j++] = availableAddons[k - 1];
            i = k - 1;
        }
        // The array is copied into a shorter one only when entries were dropped.
        if (j != filtered.length) {
            availableAddons = new Addon[j];
            System.arraycopy(filtered, 0, availableAddons, 0, j);
        }

        ////////////////////////////////////////////////////////////////////

        errors = new String[errorList.size()];
        errorList.toArray(errors);
    }

    /**
     * On Windows, writability is tested by creating and then deleting a temp file in dir; other
     * systems use File.canWrite.
     */
    static boolean canWriteDir(File dir) {
        if (SystemUtil.IS_WINDOWS) {
            boolean yesYouCan = false;

            File tmpFile = null;
            try {
                tmpFile = File.createTempFile("canWriteDir", ".test", dir);
                yesYouCan = true;
            } catch (IOException ignored) {
            }

            if (tmpFile != null) {
                tmpFile.delete();
            }

            return yesYouCan;
        }

        return dir.canWrite();
    }

    /**
     * Reads a remote catalog with 30-second connect and read timeouts, and closes the stream even
     * when parsing fails.
     */
    private static final Addon[] load(Addon.Loader loader, URL location)
                                      throws IOException {
        URLConnection con = location.openConnection();
        con.setConnectTimeout(30000);
        con.setReadTimeout(30000);
        InputStream in = con.getInputStream();
        try {
            return loader.load(in, location);
        } finally {
            in.close();
        }
    }

    /**
     * Each addon's flags are overwritten with the source's flags before extra bits are added, so
     * any earlier flags are discarded.
     */
    private static final void addAll(Collection<Addon> dest, Addon[] addons,
                                     int flags, boolean markLocalAddon,
                                     boolean checkDistribution) {
        String[] standardAddonNames =
            Edition.SKIPPED_ADDON_NAMES[0];

        for (Addon addon : addons) {
            addon.flags = flags;

            if (markLocalAddon) {
                File dir = URLUtil.urlToFile(addon.location);
                if ((dir != null) && ListAddonsThread.isSymlink(dir)) {
                    addon.flags |= Addon.FLAG_CANNOT_REMOVE | Addon.FLAG_IS_SYMLINK;
                }
            }

            if (checkDistribution) {
                // A skipped standard name takes precedence: an addon gets FLAG_NOT_ALLOWED or
                // FLAG_IS_OBSOLETE, never both.
                if (StringList.contains(standardAddonNames, addon.name)) {
                    addon.flags |= Addon.FLAG_NOT_ALLOWED;
                } else if (StringList.contains(ListAddonsThread.OBSOLETE_ADDONS,
                                               addon.name) ||
                           ListAddonsThread.isObsoleteVersion(addon)) {
                    addon.flags |= Addon.FLAG_IS_OBSOLETE;
                }
            }

            dest.add(addon);
        }
    }

    /**
     * On Unix, a path whose absolute and canonical forms differ is checked with ls -l. It counts
     * as a symlink when the output contains -> after its first character; any failure to run the
     * command gives false.
     */
    private static final boolean isSymlink(File directory) {
        if (!SystemUtil.IS_UNIX) {
            return false;
        }

        String dirName = directory.getAbsolutePath();

        String canonicalDirName = dirName;
        try {
            canonicalDirName = directory.getCanonicalPath();
        } catch (IOException ex) {
        }

        if (!dirName.equals(canonicalDirName)) {
            // Use "ls -l" to check whether the path is a symbolic link.

            StringBuilder buf  = new StringBuilder();
            buf.append("/bin/ls -l \"");
            for (int k = 0; k < dirName.length(); ++k) {
                char c = dirName.charAt(k);
                // Inside double quotes the shell still interprets ", \, $ and `, so each of these
                // gets a backslash.
                if (c == '"' || c == '\\' || c == '$' || c == '`') {
                    buf.append('\\');
                }
                buf.append(c);
            }
            buf.append('"');

            String[] output = new String[2];

            int status = -1;
            try {
                status = SystemUtil.shellExec(buf.toString(), output);
            } catch (Exception ex) {
                return false;
            }

            return ((status == 0) &&
                    (output[0] != null) &&
                    (output[0].indexOf("->") > 0));
        }

        return false;
    }

    private final static String[] OBSOLETE_ADDONS = StringList.EMPTY_LIST;

    private static final VersionNumber CURRENT_MAJOR_VERSION =
        new VersionNumber(11, 0, 0);

    /**
     * An addon with no declared version is never obsolete. The plus marker is dropped for declared
     * versions below 11.0.0.
     */
    private static final boolean isObsoleteVersion(Addon addon) {
        if (addon.xxeVersion == null) {
            return false;
        }

        boolean xxeVersionPlus = addon.xxeVersionPlus;

        if (xxeVersionPlus &&
            (addon.xxeVersion.compareTo(CURRENT_MAJOR_VERSION) < 0)) {
            xxeVersionPlus = false;
        }

        // Obsolete if designed for a later version, or for an earlier
        // version without "plus".
        int comp = addon.xxeVersion.compareTo(Edition.getVersionNumberNoLevel());
        // For example, with a running version of 11.2.0: 11.2.0 is kept, 11.3.0 is obsolete,
        // 11.0.0 is kept only with plus, and 10.0.0 with plus is obsolete because its plus was
        // dropped.
        return (comp != 0) && ((comp >= 0) || !xxeVersionPlus);
    }

    private final static boolean isDuplicateAddon(Addon addon,
                                                  Addon[] installed) {
        if ((addon.flags & Addon.FLAG_USER_INSTALL) != 0) {
            for (Addon ref : installed) {
                if ((((ref.flags & Addon.FLAG_SYSTEM_INSTALL) != 0) &&
                     addon.isSameAddonAs(ref))) {
                    return true;
                }
            }
        }

        return false;
    }


    ////////////////////////////////////////////////////////////////////////
    // getInstalledAddons() and getAvailableAddons()
    ////////////////////////////////////////////////////////////////////////

    public Addon[] getInstalledAddons() {
        // Sorted, and null until run completes.
        return installedAddons;
    }

    public Addon[] getAvailableAddons() {
        return availableAddons;
    }
}
