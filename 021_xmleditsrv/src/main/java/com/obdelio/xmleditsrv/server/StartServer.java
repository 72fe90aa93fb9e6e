/*
 * Launches the XXEServer application through Start, adapting the startup scan to server use. start
 * removes a "-userprefs" argument and records it in scanUserPrefsDir, which the ScanFiles from
 * newScanFiles reads later. That ScanFiles ignores the user preferences directory unless the flag
 * is set, and it appends a customize.xxe resource bundled with this class after the usual add-on
 * scan. It also skips add-on directories that declare an add-on excluded by category or by name,
 * unless the name is listed as kept.
 */
package com.obdelio.xmleditsrv.server;

import com.obdelio.util.StringList;
import com.obdelio.xmleditapp.base.ScanFiles;
import com.obdelio.xmleditapp.base.Start;
import com.obdelio.xmleditapp.desktop.addon.Addon;

import java.io.File;
import java.io.IOException;
import java.net.URL;

public final class StartServer extends Start {
    // When this is true, the user preferences directory is scanned.
    private boolean scanUserPrefsDir;

    /**
     * An add-on in any of these categories is skipped unless its name is in KEPT_ADDON_NAMES.
     */
    private static final Addon.Category[] SKIPPED_ADDON_CATEGORIES = {
        Addon.Category.TRANSLATION,
        Addon.Category.DICTIONARY,
        Addon.Category.SPELL_CHECKER_PLUGIN,
        Addon.Category.FO_PROCESSOR_PLUGIN,
        Addon.Category.OTHER,
    };

    /**
     * Compared exactly with the add-on's name; a match skips the add-on unless it is also kept.
     */
    private static final String[] SKIPPED_ADDON_NAMES = {
        "MathML support",
        "JLaTeXMath image toolkit plug-in",
        "Translate ObdeLio XML Editor",
        "ObdeLio XML Editor Configuration Pack",
        "A sample customize.xxe"
    };

    // Kept even if they match the above.
    private static final String[] KEPT_ADDON_NAMES = {
        "Paste from Word Processor or Browser",
        "WebP Support"
    };

    @Override
    public void start(boolean runSynchronous, String appClass, String[] args) {
        // Reset on each call, so a flag from an earlier start does not carry over.
        scanUserPrefsDir = false;

        // Only the occurrence found by indexOf is removed before args reach Start.
        int index = StringList.indexOf(args, "-userprefs");
        if (index >= 0) {
            args = StringList.removeAt(args, index);
            scanUserPrefsDir = true;
        }

        super.start(runSynchronous, appClass, args);
    }

    protected ScanFiles newScanFiles() {
        return new ScanFiles() {
                @Override
                protected File userPrefsDir() {
                    if (!scanUserPrefsDir) {
                        // By default, don't load user's preferences.
                        return null;
                    }

                    return super.userPrefsDir();
                }

                @Override
                protected void scanAddonDirs(
                    File installDir,
                    File userPreferencesDir,
                    boolean filterJarFiles)
                {
                    super.scanAddonDirs(installDir, userPreferencesDir, filterJarFiles);

                    // getResource looks for customize.xxe in this class's package; it is added
                    // after the add-on directories are scanned, and nothing is added when it is
                    // absent.
                    URL url = StartServer.class.getResource("customize.xxe");
                    if (url != null) {
                        configurationList.add(url);
                    }
                }

                // A directory is skipped as soon as one of its regular .xxe_addon files qualifies;
                // its other files play no part.
                protected boolean skipAddonDir(File dir, File[] files) {
                    for (File file : files) {
                        if (file.isFile() &&
                            file.getName().endsWith(".xxe_addon") &&
                            skipAddon(file))
                        {
                            return true;
                        }
                    }

                    return false;
                }

                private boolean skipAddon(File file) {
                    Addon addon = null;
                    try {
                        Addon[] array = new Addon.Loader().load(file);
                        if (array != null && array.length == 1) {
                            // Only files declaring a single add-on are
                            // considered.
                            addon = array[0];
                        }
                    } catch (IOException e) {
                    }

                    // A file that fails to load or declares zero or several add-ons never causes a
                    // skip.
                    if (addon == null) {
                        return false;
                    }

                    //

                    boolean skip = false;

                    // The category is checked first, then the exact name; KEPT_ADDON_NAMES can
                    // only undo a skip, never cause one.
                    for (Addon.Category category : SKIPPED_ADDON_CATEGORIES) {
                        if (category == addon.category) {
                            skip = true;
                            break;
                        }
                    }

                    if (!skip) {
                        for (String string : SKIPPED_ADDON_NAMES) {
                            if (string.equals(addon.name)) {
                                skip = true;
                                break;
                            }
                        }
                    }

                    if (skip) {
                        for (String string : KEPT_ADDON_NAMES) {
                            if (string.equals(addon.name)) {
                                skip = false;
                                break;
                            }
                        }
                    }

                    if (skip) {
                        // Each skipped add-on is reported on standard output with its name and the
                        // file declaring it.
                        System.out.println(
                          "XXEServer starting. Skipping non-useful add-on \"" +
                          addon.name + "\" declared in \"" + file + "\".");
                    }

                    return skip;
                }
            };
    }

    public static void main(String[] args) {
        // true asks Start to run synchronously, and the class name selects the server application.
        new StartServer().start(
                true,
                "com.obdelio.xmleditsrv.server.XXEServer",
                args);
    }
}
