/*
 * Asks the user for a file or directory to open or save, and returns the choice as a URL or, in
 * file mode, as a File. prepare resets the mode fields, parses a parameter of the form "[option]
 * ... action [templateURL]" and falls back to the last selection remembered for that mode; it must
 * run before doExecute, which reads those fields. In URL mode doExecute shows a URLChooserDialog
 * seeded with the template's parent, its base name and recently selected URLs; otherwise it uses
 * ChooseURL. A successful choice updates the per-mode last-selection field and, in URL mode, the
 * recent-URL list capped at MAX_SELECTED_URLS.
 */
package com.obdelio.xmleditapp.cmd.helper;

import com.obdelio.guiutil.ChooseFileOptions;
import com.obdelio.guiutil.ChooseURL;
import com.obdelio.util.URLUtil;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.vdrive.dialog.URLChooserDialog;

import java.awt.Component;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
   Lets the user select a file or directory to be opened or saved.
   The result is either a File or a URL.
*/
public class SelectFile extends CommandBase
{
    /**
     * Dialog title, taken from the first bracketed option; null when none is given.
     */
    protected String title;

    /**
       Whether an URL is selected, or a file.
    */
    protected boolean urlMode;

    /**
       saveMode=false: openXXX, saveMode=true: saveXXX.
    */
    protected boolean saveMode;

    /**
       dirMode=false: Xxx(File|URL), dirMode=true: XxxDirectory.
    */
    protected boolean dirMode;

    /**
       The default file or directory.

       Possibly null.
    */
    protected URL template;

    /**
       Last URL selected by "openFileURL".
    */
    protected URL lastOpenFileURL;

    /**
       Last URL selected by "saveFileURL".
    */
    protected URL lastSaveFileURL;

    /**
       Last URL selected by "openDirectoryURL".
    */
    protected URL lastOpenDirectoryURL;

    /**
       Last URL selected by "saveDirectoryURL".
    */
    protected URL lastSaveDirectoryURL;

    /**
       Last URL selected by "openFile".
    */
    protected URL lastOpenFile;

    /**
       Last URL selected by "saveFile".
    */
    protected URL lastSaveFile;

    /**
       Last URL selected by "openDirectory".
    */
    protected URL lastOpenDirectory;

    /**
       Last URL selected by "saveDirectory".
    */
    protected URL lastSaveDirectory;

    /**
       Most recently selected URLs, oldest first.
    */
    protected List<URL> lastSelectedURLs;

    public SelectFile()
    {
        super(false, true);
    }

    @Override
    public boolean prepare(DocumentView view, String param,
        int x, int y)
    {
        title = null;
        urlMode = false;
        saveMode = false;
        dirMode = false;
        template = null;

        // Without a document the command cannot run; the mode fields are already reset at this
        // point.
        if(view.getDocument() == null) {
            return false;
        }

        if(param != null && !parseParameter(view, param)) {
            return false;
        }

        // An empty "[]" option gives an empty title, which is turned back into null.
        if(title != null && title.length() == 0) {
            title = null;
        }

        // An explicit template from the action takes precedence over the remembered one.
        if(template == null) {
            template = getDefaultTemplate(view);
        }

        return true;
    }

    protected boolean parseParameter(DocumentView view, String param)
    {
        // Example: "[Save as] saveFile file:/a.xml" passes "Save as" to parseOption, skips the
        // spaces, then passes "saveFile file:/a.xml" to parseAction. The return value of
        // parseOption is ignored.
        while(param.startsWith("[")) {
            int ket = param.indexOf(']', 1);
            // indexOf from 1 returns 1 or more when found. Without a closing bracket the loop
            // stops, and parseAction receives a string beginning with "[", which matches no action
            // and fails.
            if(ket >= 1) {
                parseOption(view, param.substring(1, ket));

                ++ket;
                for(int n = param.length();
                        ket < n && Character.isWhitespace(param.charAt(ket));
                        ++ket);
                param = param.substring(ket);
            } else {
                // Unclosed option.
                break;
            }
        }

        return parseAction(view, param);
    }

    protected boolean parseOption(DocumentView view, String option)
    {
        // Only the first option becomes the title; later options are accepted and ignored.
        if(title == null) {
            title = option.trim();
        }
        return true;
    }

    protected boolean parseAction(DocumentView view, String action)
    {
        int end = 0;

        // Each URL variant is tested before its shorter prefix, since
        // "openFileURL".startsWith("openFile") is also true. end is the length of the matched
        // prefix, for example 11 for "openFileURL".
        if(action.startsWith("openFileURL")) {
            urlMode = true;
            saveMode = false;
            dirMode = false;
            end = 11;
        } else if(action.startsWith("saveFileURL")) {
            urlMode = true;
            saveMode = true;
            dirMode = false;
            end = 11;
        } else if(action.startsWith("openDirectoryURL")) {
            urlMode = true;
            saveMode = false;
            dirMode = true;
            end = 16;
        } else if(action.startsWith("saveDirectoryURL")) {
            urlMode = true;
            saveMode = true;
            dirMode = true;
            end = 16;
        } else if(action.startsWith("openFile")) {
            urlMode = false;
            saveMode = false;
            dirMode = false;
            end = 8;
        } else if(action.startsWith("saveFile")) {
            urlMode = false;
            saveMode = true;
            dirMode = false;
            end = 8;
        } else if(action.startsWith("openDirectory")) {
            urlMode = false;
            saveMode = false;
            dirMode = true;
            end = 13;
        } else if(action.startsWith("saveDirectory")) {
            urlMode = false;
            saveMode = true;
            dirMode = true;
            end = 13;
        } else {
            return false;
        }

        // Whatever follows the prefix, trimmed, is the template URL; a malformed one rejects the
        // action.
        template = null;
        if(end < action.length()) {
            String st = action.substring(end).trim();
            if(st.length() > 0) {
                try {
                    template = URLUtil.createURL(st);
                } catch(MalformedURLException ignored) {
                    return false;
                }
            }
        }

        return true;
    }

    protected URL getDefaultTemplate(DocumentView view)
    {
        // Picks the field for the current combination of urlMode, saveMode and dirMode; it is null
        // until a selection has been made in that mode.
        if(urlMode) {
            if(saveMode) {
                if(dirMode) {
                    return lastSaveDirectoryURL;
                } else {
                    return lastSaveFileURL;
                }
            } else {
                if(dirMode) {
                    return lastOpenDirectoryURL;
                } else {
                    return lastOpenFileURL;
                }
            }
        } else {
            if(saveMode) {
                if(dirMode) {
                    return lastSaveDirectory;
                } else {
                    return lastSaveFile;
                }
            } else {
                if(dirMode) {
                    return lastOpenDirectory;
                } else {
                    return lastOpenFile;
                }
            }
        }
    }

    @Override
    public CommandResult doExecute(DocumentView view, String param,
        int x, int y)
    {
        Component parent = view.getDialogParent();
        // Without a dialog parent no chooser can be shown, so the command stops.
        if(parent == null) {
            return CommandResult.STOPPED;
        }

        URL selected = null;

        if(urlMode) {
            URL dir = null;
            String name = null;

            if(template != null) {
                // The chooser starts in the template's parent; the template's base name is
                // proposed only when saving, and an empty name is passed as null.
                dir = URLUtil.getParent(template);
                if(saveMode) {
                    name = URLUtil.getRawBaseName(template);
                    if(name != null && name.length() == 0) {
                        name = null;
                    }
                }
            }

            URL[] selectedURLs = getLastSelectedURLs(view);

            selected = selectURL(view, title, dirMode, saveMode,
                dir, name, selectedURLs);
        } else {
            ChooseFileOptions options = new ChooseFileOptions();
            options.title = title;
            selected = ChooseURL.chooseURL(parent, template, dirMode,
                saveMode, options);
        }

        // A null selection means the user canceled; otherwise the choice becomes this mode's
        // default before the result is built.
        if(selected == null) {
            return CommandResult.CANCELED;
        } else {
            setDefaultTemplate(view, selected);
            // Only URL mode adds the choice to the recent list and returns the URL itself; file
            // mode converts it with URLUtil.urlToFile.
            if(urlMode) {
                addLastSelectedURL(view, selected);
                return CommandResult.done(selected);
            } else {
                return CommandResult.done(URLUtil.urlToFile(selected));
            }
        }
    }

    /**
     * Hook that subclasses override to customise the chooser; here it just opens a plain
     * URLChooserDialog.
     */
    protected URL selectURL(DocumentView view, String title,
        boolean dirMode, boolean saveMode,
        URL dir, String name, URL[] selectedURLs)
    {
        Component parent = view.getDialogParent();

        URLChooserDialog chooser =
            new URLChooserDialog(parent);
        return chooser.selectURL(title, dirMode, saveMode,
            dir, name, selectedURLs);
    }

    protected URL[] getLastSelectedURLs(DocumentView view)
    {
        // The recent list is created lazily through createLastSelectedURLs, so a subclass can seed
        // it, for example from preferences.
        if(lastSelectedURLs == null) {
            lastSelectedURLs = createLastSelectedURLs(view);
        }

        // Returns null for an empty list; otherwise reverses it so the newest comes first: [a, b,
        // c] becomes [c, b, a].
        int n = lastSelectedURLs.size();
        if(n == 0) {
            return null;
        }

        URL[] list = new URL[n];
        int i = 0;

        for(int k = n - 1;  k >= 0; --k) {
            list[i++] = lastSelectedURLs.get(k);
        }

        return list;
    }

    /**
     * Source of the initial recent list; empty in this class.
     */
    protected List<URL> createLastSelectedURLs(DocumentView view)
    {
        return new ArrayList<URL>();
    }

    protected void addLastSelectedURL(DocumentView view, URL url)
    {
        if(lastSelectedURLs == null) {
            lastSelectedURLs = createLastSelectedURLs(view);
        }

        // Removing a duplicate first moves a known URL to the end instead of storing it twice.
        // With 15 entries and a new URL, the loop drops index 0, leaving 14, and the add brings
        // the count back to 15.
        lastSelectedURLs.remove(url);
        while(lastSelectedURLs.size() >= MAX_SELECTED_URLS) {
            lastSelectedURLs.remove(0);
        }

        lastSelectedURLs.add(url);
    }

    /**
     * Counterpart of getDefaultTemplate: stores the URL in the field for the current mode so that
     * the next prepare in that mode proposes it.
     */
    protected void setDefaultTemplate(DocumentView view, URL url)
    {
        if(urlMode) {
            if(saveMode) {
                if(dirMode) {
                    lastSaveDirectoryURL = url;
                } else {
                    lastSaveFileURL = url;
                }
            } else {
                if(dirMode) {
                    lastOpenDirectoryURL = url;
                } else {
                    lastOpenFileURL = url;
                }
            }
        } else {
            if(saveMode) {
                if(dirMode) {
                    lastSaveDirectory = url;
                } else {
                    lastSaveFile = url;
                }
            } else {
                if(dirMode) {
                    lastOpenDirectory = url;
                } else {
                    lastOpenFile = url;
                }
            }
        }
    }

    /**
     * Upper bound on lastSelectedURLs, enforced by addLastSelectedURL.
     */
    private static final int MAX_SELECTED_URLS = 15;
}
