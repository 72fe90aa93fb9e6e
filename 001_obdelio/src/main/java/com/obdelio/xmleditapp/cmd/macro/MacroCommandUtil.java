/*
 * Fills a fixed-size string table of macro variables that describe the current document, its file
 * name parts, the user and several standard directories. VAR_NAMES gives the one-letter name of
 * each slot and the VAR_* constants give the slot index, so the two must stay in the same order.
 * setVariables writes every one of the 22 slots on every path, using "" when a value cannot be
 * computed. It passes each directory URL through dirToExternalForm so that none ends in "/" unless
 * it is a root.
 */
package com.obdelio.xmleditapp.cmd.macro;

import com.obdelio.util.FileUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.view.DocumentView;

import java.io.File;
import java.net.URL;

/**
 * Utility methods shared by all MacroCommand.
 *
 * Directory URLs are given without a trailing "/" (see
 * <xm>dirToExternalForm(URL)</xm>), except for a root directory.
 */

public class MacroCommandUtil
{
    /**
     * Position i holds the letter of the variable stored at index i of the table that setVariables
     * fills. An uppercase letter is a file path or decoded value and its lowercase partner the URL
     * or raw form; S and U have no partner.
     */
    public static final char[] VAR_NAMES = {
        'D', 'd',      // document, documentURL
        'P', 'p',      // parent, parentURL
        'N', 'n',      // name, name2
        'R', 'r',      // nameNoExt, name2NoExt
        'E', 'e',      // extension, extension2
        'S',           // separator
        'U',           // userName
        'H', 'h',      // userHomeDir, userHomeDirURL
        'W', 'w',      // workingDir, workingDirURL
        'C', 'c',      // configDir, configDirURL
        'A', 'a',      // userPreferencesDir, userPreferencesDirURL
        'X', 'x',      // userDir, userDirURL
    };

    /**
     * These index both VAR_NAMES and dest and run from 0 to 21 without gaps, so dest needs at
     * least 22 entries.
     */
    public static final int VAR_DOCUMENT                   = 0;
    public static final int VAR_DOCUMENT_URL               = 1;
    public static final int VAR_PARENT                     = 2;
    public static final int VAR_PARENT_URL                 = 3;
    public static final int VAR_NAME                       = 4;
    public static final int VAR_NAME2                      = 5;
    public static final int VAR_NAME_NO_EXT                = 6;
    public static final int VAR_NAME2_NO_EXT               = 7;
    public static final int VAR_EXTENSION                  = 8;
    public static final int VAR_EXTENSION2                 = 9;
    public static final int VAR_SEPARATOR                  = 10;
    public static final int VAR_USER_NAME                  = 11;
    public static final int VAR_USER_HOME_DIR              = 12;
    public static final int VAR_USER_HOME_DIR_URL          = 13;
    public static final int VAR_WORKING_DIR                = 14;
    public static final int VAR_WORKING_DIR_URL            = 15;
    public static final int VAR_CONFIG_DIR                 = 16;
    public static final int VAR_CONFIG_DIR_URL             = 17;
    public static final int VAR_USER_PREFERENCES_DIR       = 18;
    public static final int VAR_USER_PREFERENCES_DIR_URL   = 19;
    public static final int VAR_USER_DIR                   = 20;
    public static final int VAR_USER_DIR_URL               = 21;

    /**
     * Sets all variables in dest, indexed by the VAR_* constants.
     *
     * If workingDirectory is null, the current working directory is used
     * instead. Any value which cannot be determined is set to the empty
     * string.
     */
    public static final void setVariables(
        Document document, File workingDirectory, URL output, String[] dest)
    {
        // Every slot of dest is assigned on every path below, so no value from a previous call
        // survives.
        dest[VAR_SEPARATOR] = File.separator;

        // The user name comes from the document's command environment rather than straight from
        // the JVM.
        String userName = 
            DocumentView.getCommandEnv(document, true).getSystemProperty(
                "user.name");

        if (userName == null) {
            dest[VAR_USER_NAME] = "";
        } else {
            dest[VAR_USER_NAME] = userName;
        }

        File f = SystemUtil.homeDir();
        if (f == null) {
            dest[VAR_USER_HOME_DIR] = "";
            dest[VAR_USER_HOME_DIR_URL] = "";
        } else {
            dest[VAR_USER_HOME_DIR] = f.getPath();
            dest[VAR_USER_HOME_DIR_URL] = dirToExternalForm(FileUtil.fileToURL(f));
        }

        f = SystemUtil.userPreferencesDir();
        if (f == null) {
            dest[VAR_USER_PREFERENCES_DIR] = "";
            dest[VAR_USER_PREFERENCES_DIR_URL] = "";
        } else {
            dest[VAR_USER_PREFERENCES_DIR] = f.getPath();
            dest[VAR_USER_PREFERENCES_DIR_URL] = dirToExternalForm(FileUtil.fileToURL(f));
        }

        // The current working directory is read once and used twice. It is always the user dir (X,
        // x), and it becomes the working dir (W, w) only when the caller passed null; if both are
        // null, W and w are "".
        f = SystemUtil.currentWorkingDir();

        if (workingDirectory == null) {
            workingDirectory = f;
        }

        if (f == null) {
            dest[VAR_USER_DIR] = "";
            dest[VAR_USER_DIR_URL] = "";
        } else {
            dest[VAR_USER_DIR] = f.getPath();
            dest[VAR_USER_DIR_URL] = dirToExternalForm(FileUtil.fileToURL(f));
        }

        if (workingDirectory == null) {
            dest[VAR_WORKING_DIR] = "";
            dest[VAR_WORKING_DIR_URL] = "";
        } else {
            dest[VAR_WORKING_DIR] = workingDirectory.getPath();
            dest[VAR_WORKING_DIR_URL] =
                dirToExternalForm(FileUtil.fileToURL(workingDirectory));
        }

        URL u = document.getSourceURL();
        if (u == null) {
            dest[VAR_DOCUMENT] = "";
            dest[VAR_DOCUMENT_URL] = "";
            dest[VAR_PARENT] = "";
            dest[VAR_PARENT_URL] = "";
            dest[VAR_NAME2] = "";
            dest[VAR_NAME] = "";
            dest[VAR_NAME2_NO_EXT] = "";
            dest[VAR_NAME_NO_EXT] = "";
            dest[VAR_EXTENSION2] = "";
            dest[VAR_EXTENSION] = "";
        } else {
            // d keeps the document URL unchanged, while p goes through dirToExternalForm and so
            // has no trailing "/".
            dest[VAR_DOCUMENT_URL] = u.toExternalForm();
            dest[VAR_PARENT_URL] = dirToExternalForm(URLUtil.getParent(u));

            // The raw base name keeps URL escapes. The "2" variants (n, r, e) hold this raw text
            // and N, R, E hold its decoded form.
            String name = URLUtil.getRawBaseName(u);

            if (name == null) {
                dest[VAR_NAME2] = "";
                dest[VAR_NAME] = "";
                dest[VAR_NAME2_NO_EXT] = "";
                dest[VAR_NAME_NO_EXT] = "";
                dest[VAR_EXTENSION2] = "";
                dest[VAR_EXTENSION] = "";
            } else {
                dest[VAR_NAME2] = name;
                dest[VAR_NAME] = URIComponent.decode(name);

                String ext = URIComponent.getRawExtension(name);
                // With no extension, the no-extension names equal the full names and both
                // extensions are "": "README" gives R = N = "README" and E = "".
                if (ext == null) {
                    dest[VAR_NAME2_NO_EXT] = dest[VAR_NAME2];
                    dest[VAR_NAME_NO_EXT] = dest[VAR_NAME];
                    dest[VAR_EXTENSION2] = "";
                    dest[VAR_EXTENSION] = "";
                } else {
                    // The raw name is stripped of its extension first and decoded afterwards, so R
                    // is always the decoded form of r.
                    dest[VAR_NAME2_NO_EXT] = 
                        URIComponent.setRawExtension(name, null);
                    dest[VAR_NAME_NO_EXT] = 
                        URIComponent.decode(dest[VAR_NAME2_NO_EXT]);

                    dest[VAR_EXTENSION2] = ext;
                    dest[VAR_EXTENSION] = URIComponent.decode(ext);
                }
            }

            // D and P are set only when the URL maps to a local file; otherwise they are "" while
            // d and p stay set.
            f = URLUtil.urlToFile(u);
            if (f == null) {
                dest[VAR_DOCUMENT] = "";
                dest[VAR_PARENT] = "";
            } else {
                dest[VAR_DOCUMENT] = f.getPath();
                dest[VAR_PARENT] = f.getParent();
            }
        }

        // The config dir is the directory that holds the output: C is the parent of the output
        // file's path and c the parent URL. A non-file output therefore still sets c but leaves C
        // empty.
        if (output == null) {
            dest[VAR_CONFIG_DIR] = "";
            dest[VAR_CONFIG_DIR_URL] = "";
        } else {
            f = URLUtil.urlToFile(output);

            if (f == null) {
                dest[VAR_CONFIG_DIR] = "";
            } else {
                dest[VAR_CONFIG_DIR] = f.getParent();
            }

            u = URLUtil.getParent(output);

            if (u == null) {
                dest[VAR_CONFIG_DIR_URL] = "";
            } else {
                dest[VAR_CONFIG_DIR_URL] = dirToExternalForm(u);
            }
        }
    }

    /**
     * Returns the external form of u without its trailing "/", unless the
     * path of u is the root directory.
     */
    public static final String dirToExternalForm(URL u)
    {
        String s = u.toExternalForm();

        // u must not be null. "file:/home/u/docs/" becomes "file:/home/u/docs", but a URL whose
        // path is exactly "/" keeps its slash, and a URL without a trailing slash is returned as
        // is.
        if (s.endsWith("/") && !"/".equals(u.getPath())) {
            s = s.substring(0, s.length()-1);
        }

        return s;
    }
}
