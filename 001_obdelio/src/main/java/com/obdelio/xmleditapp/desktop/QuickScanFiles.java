/*
 * Gathers the startup specification map for the desktop application, reusing a serialized snapshot
 * from the user's cache directory when possible. scanFiles always records the install directory
 * and, when present, the user preferences directory and preference properties. It then tries
 * cache/start/start.ser, and only if that fails does it empty the cache directory and run the full
 * scan inherited from ScanFiles. saveQuickStartInfo writes the snapshot that loadQuickStartInfo
 * reads back, and both use the same two header entries and the infoKeys list, so all three must
 * stay in step.
 */
package com.obdelio.xmleditapp.desktop;

import com.obdelio.util.FileUtil;
import com.obdelio.xmleditapp.base.OsArchUtil;
import com.obdelio.xmleditapp.base.ScanFiles;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

final class QuickScanFiles extends ScanFiles {
    /**
     * These are header entries written next to the cached keys; a snapshot is accepted only when
     * both match the values of the current run.
     */
    private static final String validityDateKey = "validityDate";
    private static final String osNameArchKey = "osNameArch";

    // Keys in "app" Map.
    private static final String[] infoKeys = {
        "drivePluginClassNames",
        "foProcessorPluginClassNames",

        "imageToolkitPluginClassNames",
        "spellCheckerPluginClassNames",

        "documentFormatPluginClassNames",
        "configurationURLs",
        "xmlCatalogURLs",
        "guiCustomizationURLs",

        "jarURLs",
    };

    //--------------------------------------------------------------------------

    // Reuses the information cached by a previous run when it is still valid,
    // otherwise empties the cache and performs a full scan.
    @Override
    public void scanFiles(Map<String, Object> app) throws RuntimeException {
        String key;
        Object value;

        File installDir = installDir();
        key = "installDirectory";
        value = installDir;
        app.put(key, value);//------------------------------

        File userPrefsDir = userPreferencesDir();
        if (userPrefsDir != null) {
            key = "userPreferencesDirectory";
            value = userPrefsDir;
            app.put(key, value);//--------------------------
        }

        // configureProxies is called even when userPrefsDir is null, and its result is stored only
        // when it is not null.
        Properties prefProps = configureProxies(userPrefsDir);
        if (prefProps != null) {
            key = "preferenceProperties";
            value = prefProps;
            app.put(key, value);//--------------------------
        }

        File startCacheDir = null;
        File startInfoFile = null;
        // Without a preferences directory there is no cache location, so both the quick load and
        // the emptying are skipped and the full scan always runs.
        if (userPrefsDir != null) {
            startCacheDir = new File(
                userPrefsDir, "cache" + File.separatorChar + "start");
            startInfoFile = new File(startCacheDir, "start.ser");
        }

        if (startInfoFile != null && startInfoFile.isFile()) {
            if (loadQuickStartInfo(startInfoFile, app)) {
                // Success.
                return;
            }
        }

        if (startCacheDir != null && startCacheDir.isDirectory()) {
            // Emptying the cache before the full scan removes a snapshot that failed to load or
            // was rejected as out of date.
            FileUtil.doEmptyDir(startCacheDir);
        }

        scanFiles(installDir, userPrefsDir, true, app);
    }

    private static boolean loadQuickStartInfo(File startInfoFile, Map<String, Object> app) {
        Map<String, Object> info = null;
        // Any exception while reading, such as a corrupt file or a stored object that is not a
        // Map, is dropped and treated as no snapshot.
        try {
            info = doLoadQuickStartInfo(startInfoFile);
        } catch (Exception e) {}

        // The stored validity value must equal the constant written by saveQuickStartInfo, and the
        // snapshot must come from the same OS name and architecture; otherwise it is rejected.
        if (info != null &&
            Long.valueOf(1790169228921L).equals(info.get(validityDateKey)) &&
            OsArchUtil.OS_NAME_ARCH.equals(info.get(osNameArchKey)))
        {
            String key;
            Object value;

            for (int i = 0; i < infoKeys.length; ++i) {
                key = infoKeys[i];
                value = info.get(key);
                // Keys missing from the snapshot are left out of app rather than being set to
                // null.
                if (value != null) {
                    app.put(key, value);
                }
            }

            return true;
        }

        return false;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> doLoadQuickStartInfo(File startInfoFile) throws Exception {
        ObjectInputStream in = null;
        BufferedInputStream bin = null;

        try {
            bin = new BufferedInputStream(new FileInputStream(startInfoFile), 65535);
            in = new ObjectInputStream(bin);
            return (Map<String, Object>) in.readObject();
        } finally {
            // Closing the ObjectInputStream also closes the buffered stream it wraps; bin is
            // closed directly only when the ObjectInputStream constructor failed.
            if (in != null) {
                in.close();
            } else if (bin != null) {
                bin.close();
            }
        }
    }

    /**
     * Only the non-null entries of app under infoKeys are copied; each must be Serializable, or
     * writeObject throws and the exception reaches the caller.
     */
    public static void saveQuickStartInfo(Map<String, Object> app, File outputFile) throws Exception {
        HashMap<String, Object> info = new HashMap<String, Object>();
        info.put(osNameArchKey, OsArchUtil.OS_NAME_ARCH);
        info.put(validityDateKey, 1790169228921L);

        String key;
        Object value;

        for (int i = 0; i < infoKeys.length; ++i) {
            key = infoKeys[i];
            value = app.get(key);
            if (value != null) {
                info.put(key, value);
            }
        }

        ObjectOutputStream out = null;

        try {
            out = new ObjectOutputStream(
                new BufferedOutputStream(new FileOutputStream(outputFile), 65535));
            out.writeObject(info);
            out.flush();
        } finally {
            if (out != null) {
                out.close();  // may throw exception.
            }
        }
    }
}
