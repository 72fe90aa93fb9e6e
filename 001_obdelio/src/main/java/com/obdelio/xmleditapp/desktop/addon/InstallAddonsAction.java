/*
 * Lets the user choose add-ons to install or uninstall, then applies that choice. init runs first.
 * It drops add-on directories that do not exist and refuses to continue while any subdirectory is
 * marked as removed. It then lists installed and available add-ons on a monitored background
 * thread and asks a reusable dialog for the tasks. exec reads the installTasks and directory
 * fields that init set, runs the tasks on a second monitored thread, reports the outcome, and
 * clears a pending-upgrade preference and two caches. exec therefore depends on a prior init that
 * returned true.
 */
package com.obdelio.xmleditapp.desktop.addon;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.ThreadMonitorDialog;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.Log;
import com.obdelio.util.Preferences;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmleditapp.base.ScanFiles;
import com.obdelio.xmleditapp.desktop.AppPart;
import com.obdelio.xmleditapp.desktop.CachePreference;
import com.obdelio.xmleditapp.desktop.LengthyAction;
import com.obdelio.xmleditapp.edition.Edition;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JFrame;

public class InstallAddonsAction extends LengthyAction
{
    public void actionPerformed(ActionEvent event) {
        // A shift-click hands the work to the "upgradeAddonsAction" part, but only when it exists
        // and is an UpgradeAddonsAction. Otherwise this action's own doIt runs.
        boolean shift = wasShiftClick(event);
        if (shift) {
            AppPart part = app.getPart("upgradeAddonsAction");
            if (part != null && part instanceof UpgradeAddonsAction) {
                UpgradeAddonsAction action = (UpgradeAddonsAction)part;
                action.doIt();
                return;
            }
        }

        doIt();
    }

    /**
     * Each field is null when its directory does not exist. Both are passed to the listing thread
     * and to the install thread.
     */
    private File userAddonDir;
    private File systemAddonDir;

    /**
     * Returns false to stop the action in three cases: an uninstall is still pending, the listing
     * was canceled, or the dialog produced no tasks. The user directory is checked before the
     * install directory.
     */
    protected boolean init() {
        userAddonDir = app.getUserPreferencesFile("addon");
        if (userAddonDir != null && !userAddonDir.isDirectory()) {
            userAddonDir = null;
        }

        JFrame frame = app.getFrameHost();
        if (userAddonDir != null &&
            !checkPendingUninstall(userAddonDir, frame)) {
            return false;
        }

        systemAddonDir = app.getInstallFile("addon");
        if (systemAddonDir != null && !systemAddonDir.isDirectory()) {
            systemAddonDir = null;
        }

        if (systemAddonDir != null &&
            !checkPendingUninstall(systemAddonDir, frame)) {
            return false;
        }

        Preferences prefs = app.getPreferences();
        CommandEnv env = app.getCommandEnv();

        String title = getDialogTitle();
        ThreadMonitorDialog monitor =
            new ThreadMonitorDialog(frame, title,
                                    Msg.msg("searchingAddons"), 10, 70, true);

        String logName = app.getAppLogName(title);
        // The log is cleared here only. exec sets the same log name, so install messages follow
        // the listing messages.
        Log.getLog(logName).clear();
        monitor.setMessageLog(logName);

        URL[] addonURLs = null;
        File addonDir = null;

        // Defaults to "servers". Any value other than the three handled here leaves both addonDir
        // and addonURLs null.
        String source = prefs.getString("addonSource", "servers"/* default */);
        if ("directory".equals(source)) {
            addonDir = getAddonDir(prefs);
        } else if ("servers".equals(source)) {
            addonURLs = getAddonURLs(prefs, env);
        } else if ("both".equals(source)) {
            addonDir = getAddonDir(prefs);
            addonURLs = getAddonURLs(prefs, env);
        }

        ListAddonsThread thread =
            new ListAddonsThread(userAddonDir, systemAddonDir,
                                 addonDir, addonURLs,
                                 monitor);
        // A false return is treated as a cancel by the user.
        if (!monitor.startThread(thread)) {
            Alert.showInfo(frame, Msg.msg("addonsInstallCanceled"));
            return false;
        }

        String errors[] = thread.getErrors();
        // Listing errors only produce a warning. The dialog still opens with whatever add-ons were
        // found.
        if (errors.length > 0) {
            Alert.showWarning(frame, Msg.msg("listAddonsErrors"),
                              Alert.concatLines(errors), true, 10, 70);
        }

        installTasks = getInstallTasks(thread.getInstalledAddons(),
                                       thread.getAvailableAddons(),
                                       title);
        // The dialog returns null both on cancel and when nothing was selected.
        if (installTasks == null || installTasks.length == 0) {
            return false;
        }
        return true;
    }

    /**
     * Walks subdirectories depth-first and stops at the first one that ScanFiles reports as marked
     * for removal, after telling the user. Plain files are skipped. A null from listFiles, which
     * means the directory cannot be listed, is reported as an error and also aborts.
     */
    private static final boolean checkPendingUninstall(File dir,
                                                       Component parent) {
        File[] files = dir.listFiles();

        if (files == null) {
            Alert.showError(parent, Msg.msg("cannotListAddonDir", dir));
            return false;
        }

        for (File file : files) {
            if (file.isDirectory()) {
                if (ScanFiles.isMarkedAsRemoved(file)) {
                    Alert.showInfo(parent,
                                   Msg.msg("pendingUninstall", file,
                                           "ObdeLio XML Editor"));
                    return false;
                }

                if (!checkPendingUninstall(file, parent)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Trims each configured location and skips blank ones. It fills the version placeholders; for
     * a version "1.2", "list-${XXE_VERSION}.xxe_addon" becomes "list-1_2.xxe_addon" and
     * ${XXE.VERSION} becomes "1.2". Only substituted URLs are probed with URLUtil.exists, so a
     * missing version-specific list is dropped while fixed URLs are kept unchecked. Malformed
     * locations are silently skipped.
     */
    private static final URL[] getAddonURLs(Preferences prefs, CommandEnv env){
        String xxeVersion = Edition.getVersionNumberNoLevel().toString();
        String xxeVersion_ = xxeVersion.replace('.', '_');

        String[] list = getAddonLocations(prefs, env);
        URL[] urls = new URL[list.length];
        int nurls = 0;

        for (String location : list) {
            location = location.trim();
            if (location.length() == 0) {
                continue;
            }

            boolean checkURL = false;

            if (location.indexOf(VERSION_VAR1) >= 0) {
                location = StringUtil.replaceAll(location, VERSION_VAR1,
                                                 xxeVersion);
                checkURL = true;
            }
            if (location.indexOf(VERSION_VAR2) >= 0) {
                location = StringUtil.replaceAll(location, VERSION_VAR2,
                                                 xxeVersion_);
                checkURL = true;
            }

            URL url = null;
            try {
                url = URLUtil.createURL(location);
            } catch (MalformedURLException e) {
                // ignored
            }

            if (url != null &&
                (!checkURL || URLUtil.exists(url))) {
                urls[nurls++] = url;
            }
        }

        // The array was sized for every location, so it is shrunk to the number actually kept.
        if (nurls != urls.length) {
            urls = ArrayUtil.trimToSize(urls, nurls);
        }
        return urls;
    }

    private Addon[] installTasks;

    protected Addon[] getInstallTasks(Addon[] installedAddons,
                                      Addon[] availableAddons,
                                      String dialogTitle) {
        // The dialog is kept across runs and rebuilt only when the frame host changes, because it
        // is anchored to that frame.
        if (dialog == null || dialogParent != app.getFrameHost()) {
            dialogParent = app.getFrameHost();

            dialog = new InstallAddonsDialog(dialogParent, dialogTitle, app);
        }

        return dialog.getInstallTasks(installedAddons, availableAddons);
    }

    private Component dialogParent;
    private InstallAddonsDialog dialog;

    /**
     * Counts only feed the progress message. An add-on carrying both flags is counted as a
     * removal, since FLAG_REMOVE is tested first.
     */
    protected void exec() {
        int remove = 0;
        int add = 0;

        for (Addon addon : installTasks) {
            int flags = addon.flags;
            if ((flags & Addon.FLAG_REMOVE) != 0) {
                ++remove;
            } else if ((flags & Addon.FLAG_ADD) != 0) {
                ++add;
            }
        }

        JFrame frame = app.getFrameHost();
        String title = getDialogTitle();

        ThreadMonitorDialog monitor =
            new ThreadMonitorDialog(frame, title,
                                    Msg.msg("installingAddons", remove, add),
                                    10, 70,
                                    true/*cancelable*/);
        monitor.setMessageLog(app.getAppLogName(title));

        InstallAddonsThread thread =
            new InstallAddonsThread(installTasks,
                                    userAddonDir, systemAddonDir,
                                    monitor);
        if (!monitor.startThread(thread)) {
            Alert.showInfo(frame, Msg.msg("addonsInstallCanceled"));
        } else {
            String errors[] = thread.getErrors();
            if (errors.length > 0)  {
                Alert.showError(frame, Msg.msg("installAddonsErrors"),
                                Alert.concatLines(errors), true, 10, 50);
            }
        }

        // Runs after a cancel too, so the report covers whatever the thread completed before
        // stopping.
        showInstallReport(frame, thread);

        // Clear "autoUpgradeAddonsPending" pref.
        app.getPreferences().remove("autoUpgradeAddonsPending");

        // Clear quickStartCache and schemaCache.
        for (CachePreference cache : app.getCachePreferences()) {
            // Only these two caches are cleared. A successful clear shows a status message and a
            // failed one shows an error dialog.
            if (cache.key.equals("quickStartCache") ||
                cache.key.equals("schemaCache")) {
                if (cache.clear()) {
                    app.showStatus(cache.clearedMessage());
                } else {
                    Alert.showError(frame, cache.cannotClearMessage());
                }
            }
        }
   }

    protected void showInstallReport(Component parent,
                                     InstallAddonsThread thread) {
        // The report is skipped when the thread neither removed nor added anything.
        int removed = thread.getRemovedTasks().size();
        int added = thread.getAddedTasks().size();
        if (removed > 0 || added > 0) {
            Alert.showInfo(parent,
                           Msg.msg("addonsUninstalled", removed, added,
                                   "ObdeLio XML Editor"));
        }
    }

    /**
     * The empty override keeps this action enabled in every state.
     */
    public void updateEnabled() {
        // Do nothing. Always enabled.
    }

    //-----------------------------------------------------------------------

    public static final String[] getAddonLocations(Preferences prefs,
                                                   CommandEnv env) {
        // Defaults apply only when the "addonListURLs" preference yields null.
        String[] list = prefs.getStrings("addonListURLs", null);
        if (list == null) {
            list = getDefaultAddonLocations(env);
        }
        return list;
    }

    public static final String[] getDefaultAddonLocations(CommandEnv env) {
        // The system property holds a semicolon-separated list and replaces the built-in one. Null
        // or whitespace-only values count as unset. The built-in entries contain the version
        // placeholders that getAddonURLs fills.
        String location = env.getSystemProperty("XXE_ADDON_DOWNLOAD_LOCATION");
        if (location == null || (location = location.trim()).length() == 0) {
            location =
                "http://downloads.example/xmleditor/_usercontrib/list.xxe_addon;" +
                "http://downloads.example/xmleditor/_download/" +
                "list-" + VERSION_VAR2 + ".xxe_addon;" +
                "http://downloads.example/archive/xmleditor/" +
                VERSION_VAR1 + "/" +
                "list-" + VERSION_VAR2 + ".xxe_addon";
        }
        return StringUtil.split(location, ';');
    }

    public static final File getAddonDir(Preferences prefs) {
        // Resolves the "addonDir" preference through checkDir, so the result is null unless it
        // names an existing directory.
        return checkDir(prefs.getString("addonDir", null));
    }

    /**
     * Returns the canonical directory, or null in four cases: a null name, a blank name, a path
     * that cannot be canonicalised, or one that is not an existing directory.
     */
    public static final File checkDir(String dirname) {
        File dir = null;

        if (dirname != null) {
            dirname = dirname.trim();
            if (dirname.length() > 0) {
                try {
                    dir = new File(dirname).getCanonicalFile();
                } catch (IOException e) {
                    // Ignored.
                    dir = null;
                }

                if (dir != null && !dir.isDirectory()) {
                    dir = null;
                }
            }
        }

        return dir;
    }

    //-----------------------------------------------------------------------

    public static final String VERSION_VAR1 = "${XXE.VERSION}";
    /**
     * getAddonURLs replaces VERSION_VAR1 with the dotted version number and VERSION_VAR2 with the
     * same number using underscores instead of dots.
     */
    public static final String VERSION_VAR2 = "${XXE_VERSION}";
}
