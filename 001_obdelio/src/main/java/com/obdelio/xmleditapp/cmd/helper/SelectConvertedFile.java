/*
 * Extends the generic chooser command to pick where a converted document is saved. The
 * save...WithExtension actions fix the output extension, and an optional macroCommand option names
 * a command that is stored with the choice. In save mode the proposed target comes from the last
 * conversion recorded in user preferences for the current source document, and each confirmed
 * choice is written back there, keyed by the source URL. The URL chooser gains a preview checkbox
 * whose state persists in preferences; its outcome is published on the view's gadget panel for
 * getPreviewedURL. On Windows, an existing chosen file that cannot be opened for writing triggers
 * a confirmation before the command succeeds.
 */
package com.obdelio.xmleditapp.cmd.helper;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.util.Preferences;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.edition.Edition;
import com.obdelio.xmleditapp.vdrive.dialog.URLChooserDialog;

import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/*
  Selects the file to which a document is converted. The last conversion
  of each document is remembered in the user preferences.
*/
public class SelectConvertedFile extends SelectFile
{
    /**
     * Command text from a "[macroCommand=...]" option, appended after the URL in the stored
     * conversion entry; null when the option is absent or blank.
     */
    protected String macroCommand;

    /**
       Extension of the converted file, e.g. "odt" or "docx".
       null unless a save...WithExtension action is used.
    */
    protected String extension;

    /**
     * Preview checkbox used as the chooser accessory; a new instance replaces it each time
     * selectURL builds a chooser.
     */
    protected JCheckBox previewToggle;

    /**
       Client property of the gadget panel of a DocumentView:
       the URL to be previewed, or null.
    */
    protected static final String PREVIEWED_URL_PROP =
        "com.obdelio.xmleditapp.cmd.helper.SelectConvertedFile.previewedURL";

    public SelectConvertedFile()
    {
    }

    /**
     * Both subclass fields are cleared before super.prepare, because super.prepare runs
     * parseParameter, which calls back into parseOption and parseAction to set them; clearing them
     * afterwards would discard the parsed values.
     */
    @Override
    public boolean prepare(DocumentView view, String param,
        int x, int y)
    {
        macroCommand = null;
        extension = null;
        return super.prepare(view, param, x, y);
    }

    @Override
    protected boolean parseOption(DocumentView view, String option)
    {
        // Handled here so that it never becomes the title in SelectFile.parseOption. The prefix is
        // 13 characters long, so "macroCommand= convert -x" gives "convert -x".
        if(option.startsWith("macroCommand=")) {
            macroCommand = option.substring(13).trim();
            if(macroCommand.length() == 0) {
                macroCommand = null;
            }

            return true;
        }

        return super.parseOption(view, option);
    }

    @Override
    protected boolean parseAction(DocumentView view, String action)
    {
        int len = action.length();
        int end = 0;

        // Checked before delegating, because SelectFile.parseAction would otherwise match these
        // actions through its "saveFileURL" and "saveFile" prefixes.
        if(action.startsWith("saveFileURLWithExtension=")) {
            urlMode = true;
            saveMode = true;
            dirMode = false;

            // The extension runs from just after "=" to the first space, or to the end of the
            // action; anything after that space is the template URL parsed below.
            end = action.indexOf(' ');
            if(end < 0) {
                end = len;
            }

            // The prefix is 25 characters long; for "saveFileURLWithExtension=docx", end is 29 and
            // the extension is "docx". When the test fails, extension stays null from prepare and
            // the action is rejected.
            if(end > 26/* "saveFileURLWithExtension=x" */) {
                extension = action.substring(25, end);
            }
            if(extension == null) {
                return false;
            }
        } else if(action.startsWith("saveFileWithExtension=")) {
            urlMode = false;
            saveMode = true;
            dirMode = false;

            end = action.indexOf(' ');
            if(end < 0) {
                end = len;
            }

            // Same scheme with a 22-character prefix: for "saveFileWithExtension=odt
            // file:/out/a.odt", end is 25, the extension is "odt", and "file:/out/a.odt" becomes
            // the template.
            if(end > 23/* "saveFileWithExtension=x" */) {
                extension = action.substring(22, end);
            }
            if(extension == null) {
                return false;
            }
        } else {
            return super.parseAction(view, action);
        }

        // Same template handling as SelectFile.parseAction; a malformed URL after the extension
        // fails the whole action.
        template = null;
        if(end < len) {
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

    @Override
    protected URL getDefaultTemplate(DocumentView view)
    {
        // Outside save mode, the per-mode last selection of SelectFile applies; in save mode the
        // proposal depends on the current document instead.
        if(!saveMode) {
            return super.getDefaultTemplate(view);
        }

        URL url1 = view.getDocument().getSourceURL();
        if(url1 == null) {
            return null;
        }

        Preferences prefs = view.getCommandEnv().getUserPreferences();
        // Looks up the conversion last recorded for this source document; when there is none or
        // its URL cannot be parsed, the source URL itself becomes the base for the proposal.
        String st = prefs.doGetURLEntry(USER_PREF_NAME, url1, null);
        URL url2 = null;
        if(st != null) {
            url2 = toConvertURL(st, null);
        }
        if(url2 == null) {
            url2 = url1;
        }

        URL deflt = null;

        if(dirMode) {
            // In directory mode the proposal is the base URL passed through URLUtil.setExtension
            // with a null extension.
            deflt = URLUtil.setExtension(url2, null);
        } else {
            String path = url2.getPath();
            if(path == null) {
                return null;
            }

            // A trailing slash is dropped before the extension is set, except when the path is
            // only the root "/".
            if(path.endsWith("/") && !"/".equals(path)) {
                path = path.substring(0, path.length() - 1);
            }

            // Uses the parsed extension, or "out" when none was given, as happens when an
            // inherited saveFile action was used.
            path = URIComponent.setExtension(path,
                (extension == null ? "out" : extension));

            // Rebuilds the URL from the base's protocol, user info, host and port plus the new
            // path; a malformed result leaves deflt null, so no template is proposed.
            st = URIComponent.joinQuotedComponents(
                url2.getProtocol(), url2.getUserInfo(), null,
                url2.getHost(), url2.getPort(),
                path, null, null);

            try {
                deflt = URLUtil.createURL(st);
            } catch(MalformedURLException ignored) {
            }
        }

        if(deflt != null && url1.equals(deflt)) {
            // Never propose to overwrite the source document itself.
            deflt = null;
        }

        return deflt;
    }

    /*
      A "lastDocumentConversion" entry looks like "URL [command [arguments]]".
      When macroCommand is not null, the command and its arguments are
      stored in macroCommand[0] and macroCommand[1].
     */
    public static final URL toConvertURL(String st, String[] macroCommand)
    {
        // Example: "file:/out/a.docx convert -v" yields the URL file:/out/a.docx, with
        // macroCommand[0] "convert" and macroCommand[1] "-v". A string starting with a space (sp
        // is 0) is parsed whole as the URL. The array needs two slots and is written only when a
        // command follows a parseable URL; otherwise it keeps its earlier contents.
        int sp = st.indexOf(' ');

        String st2;
        if(sp > 0) {
            st2 = st.substring(0, sp);
        } else {
            st2 = st;
        }

        URL url = null;
        try {
            // A malformed URL yields null, which both callers treat as no usable entry.
            url = URLUtil.newURL(st2);
        } catch(MalformedURLException ignored) {
        }

        if(macroCommand != null && url != null) {
            String cmd = null;
            if(sp > 0) {
                cmd = st.substring(sp + 1).trim();
                if(cmd.length() == 0) {
                    cmd = null;
                }
            }

            if(cmd != null) {
                int sp2 = cmd.indexOf(' ');
                if(sp2 > 0) {
                    macroCommand[0] = cmd.substring(0, sp2);
                    macroCommand[1] = cmd.substring(sp2 + 1).trim();
                    if(macroCommand[1].length() == 0) {
                        macroCommand[1] = null;
                    }
                } else {
                    macroCommand[0] = cmd;
                    macroCommand[1] = null;
                }
            }
        }

        return url;
    }

    @Override
    public CommandResult doExecute(DocumentView view, String param,
        int x, int y)
    {
        // The write-lock check runs only when a target was actually chosen; canceled and failed
        // results pass through unchanged.
        CommandResult result = super.doExecute(view, param,
            x, y);

        if(CommandResult.isDone(result)) {
            result = checkWriteLock(view, result);
        }
        return result;
    }

    protected CommandResult checkWriteLock(DocumentView view,
        CommandResult result)
    {
        // Only a file chosen for saving on Windows is probed; directories and files that do not
        // exist yet are skipped.
        if(SystemUtil.IS_WINDOWS && saveMode && !dirMode) {
            File file = null;
            if(result != null && result.value != null) {
                if(result.value instanceof URL) {
                    URL url = (URL)result.value;
                    file = URLUtil.urlToFile(url);
                } else if(result.value instanceof File) {
                    file = (File)result.value;
                }
            }

            if(file != null && file.isFile()) {
                RandomAccessFile raf = null;

                String reason = null;
                try {
                    // Opening in "rw" mode tests writability without changing the content, since
                    // RandomAccessFile does not truncate; the handle is closed right away and any
                    // close error is ignored.
                    raf = new RandomAccessFile(file, "rw");
                } catch(IOException ex) {
                    reason = ThrowableUtil.reason(ex);
                }
                if(raf != null) {
                    try {
                        raf.close();
                    } catch(IOException ignored) {
                    }
                }

                // The user may still proceed despite the failure; declining turns the command
                // result into FAILED.
                if(reason != null) {
                    Component parent = view.getDialogParent();
                    String title = "ObdeLio XML Editor";
                    String msg = Msg.msg("SCF.confirmWriteLocked",
                        title, file, reason);
                    if(!com.obdelio.guiutil.Alert.confirm(parent, msg)) {
                        result = CommandResult.FAILED;
                    }
                }
            }
        }

        return result;
    }

    @Override
    protected URL selectURL(DocumentView view, String title,
        boolean dirMode, boolean saveMode,
        URL dir, String name, URL[] selectedURLs)
    {
        Component parent = view.getDialogParent();

        URLChooserDialog chooser =
            new URLChooserDialog(parent);
        // The accessories are installed before the preference is read, because
        // setURLChooserAccessory creates the previewToggle consulted below.
        setURLChooserAccessory(view, chooser);
        setURLChooserAccessory2(view, chooser);

        Preferences prefs = null;
        if(previewToggle != null) {
            prefs = view.getCommandEnv().getUserPreferences();
            // prefs is fetched only when previewToggle is non-null, and the same condition guards
            // its later use.
            previewToggle.setSelected(
                prefs.getBoolean(PREFS_PREVIEW_PROP, false));
        }

        URL result = chooser.selectURL(title, dirMode, saveMode,
            dir, name, selectedURLs);

        boolean preview = false;
        if(previewToggle != null) {
            preview = previewToggle.isSelected();
            // The checkbox state is saved even when the dialog was canceled.
            prefs.putBoolean(PREFS_PREVIEW_PROP, preview);
        }

        // The previewed URL is overwritten in both branches, so a value from an earlier selection
        // does not survive a cancel or an unchecked box.
        if(result != null && preview) {
            setPreviewedURL(view, result);
        } else {
            // Cancel, or do not preview the selected file.
            setPreviewedURL(view, null);
        }

        return result;
    }

    protected void setURLChooserAccessory(DocumentView view,
        URLChooserDialog dialog)
    {
        previewToggle = createPreviewToggle();
        dialog.setAccessory(previewToggle);
    }

    protected static final JCheckBox createPreviewToggle()
    {
        // The same message supplies both the button label and its mnemonic.
        String msg = Msg.msg("SCF.preview");

        JCheckBox result = new JCheckBox(DialogUtil.buttonLabel(msg));
        DialogUtil.setMnemonic(result, msg);

        return result;
    }

    protected void setURLChooserAccessory2(DocumentView view,
        URLChooserDialog dialog)
    {
        JLabel info = null;

        // The output format decides which edition flag shows the notice: these four extensions
        // check the restricted edition, and every other extension, including null, checks the
        // personal edition.
        if("odt".equals(extension) ||
                "docx".equals(extension) ||
                "wml".equals(extension) ||
                "rtf".equals(extension) ) {
            if(Edition.IS_RESTRICTED_EDITION) {
                info = createMangledInfo(extension,
                    "XML Editor Professional Edition");
            }
        } else {
            if(Edition.IS_PERSONAL_EDITION) {
                info = createMangledInfo(extension,
                    "DITA Editor, DocBook Editor, XML Editor Professional Edition");
            }
        }

        if(info != null) {
            dialog.setAccessory2(info);
        }
    }

    protected static final JLabel createMangledInfo(String extension,
        String edition)
    {
        // The extension is shown as a quoted name with a leading dot, for example ".docx" in
        // double quotes, or as an empty string when it is null.
        JLabel info = new JLabel(DialogUtil.multiLineToHTML(
            Msg.msg("SCF.infoAboutMangledOutput",
                Edition.getProductLongName(),
                (extension == null ? "" : '"' + "." + extension + '"'),
                edition)));
        info.setIcon(new IconResource(SelectConvertedFile.class, "info.png"));
        info.setVerticalTextPosition(SwingConstants.TOP);
        info.setFont(AWTUtil.pxDeriveFont(info.getFont(), 0, -2));

        info.setOpaque(true);
        Color background = new Color(0xFF, 0xFF, 0xF0);
        info.setBackground(background);
        info.setForeground(Color.black);
        // The one-pixel border is the background colour with brightness lowered by 0.15, with
        // 5-pixel padding inside it.
        info.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(
                    AWTUtil.editHSB(background,
                        /*dh=*/-1, /*ds=*/0f, /*db=*/-0.15f,
                        false), 1),
                DialogUtil.pxEmptyBorder(5, 5, 5, 5)));

        return info;
    }

    public static void setPreviewedURL(DocumentView view, URL url)
    {
        // Stored as a client property of the gadget panel so that code holding only the view can
        // read it through getPreviewedURL; null clears the value.
        view.getGadgetPanel().putClientProperty(
            PREVIEWED_URL_PROP, url);
    }

    public static URL getPreviewedURL(DocumentView view)
    {
        // Yields null when no URL has been stored for this view.
        Object result = view.getGadgetPanel().getClientProperty(
            PREVIEWED_URL_PROP);

        return (URL)result;
    }

    @Override
    protected List<URL> createLastSelectedURLs(DocumentView view)
    {
        List<URL> result = new ArrayList<URL>();

        Preferences prefs = view.getCommandEnv().getUserPreferences();
        // Preference strings come in pairs and only the second element of each pair is a
        // conversion entry, so the loop steps by 2 and skips entries whose URL cannot be parsed.
        String[] entries = prefs.getStrings(USER_PREF_NAME, null);
        if(entries != null) {
            for(int i = 0; i < entries.length; i += 2) {
                URL url = toConvertURL(entries[i + 1], null);
                if(url != null) {
                    result.add(url);
                }
            }
        }

        return result;
    }

    @Override
    protected void setDefaultTemplate(DocumentView view, URL url)
    {
        // Outside save mode the superclass's in-memory field is updated; in save mode nothing is
        // kept in memory and the choice goes to preferences instead.
        if(!saveMode) {
            super.setDefaultTemplate(view, url);
            return;
        }

        URL sourceURL = view.getDocument().getSourceURL();

        // A document without a source URL has no key, so its conversion target is not remembered.
        if(sourceURL != null) {
            Preferences prefs = view.getCommandEnv().getUserPreferences();

            // Builds the "URL [command [arguments]]" form that toConvertURL parses back.
            StringBuilder buffer = new StringBuilder(url.toExternalForm());
            if(macroCommand != null) {
                buffer.append(' ').append(macroCommand);
            }

            // Passes USER_PREF_MAX_VALUES, 10, as the limit for entries under this preference
            // name.
            prefs.doPutURLEntry(USER_PREF_NAME, sourceURL,
                buffer.toString(), USER_PREF_MAX_VALUES);
        }
    }

    /**
     * Preference name of the per-document conversion entries read by getDefaultTemplate and
     * createLastSelectedURLs.
     */
    private static final String USER_PREF_NAME = "lastDocumentConversion";

    /**
     * Boolean preference holding the last state of the preview checkbox.
     */
    private static final String PREFS_PREVIEW_PROP = "previewConvertedFile";

    private static final int USER_PREF_MAX_VALUES = 10;
}
