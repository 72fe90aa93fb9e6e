/*
 * Edits and reads the list of user stylesheets that the preview links into HTML documents, stored
 * under the "xhtml.previewStylesheets" preference. Each stored string is a URL followed by ";1"
 * when it is enabled or ";0" when it is disabled. doExecute hands the stored list to
 * PreviewSettingsEditor and writes back whatever that editor returns. getStylesheets turns the
 * stored list into plain hrefs for Preview.
 */
package com.obdelio.xmleditext.xhtml;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.Preferences;
import com.obdelio.util.StringList;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;

public final class PreviewSettings extends CommandBase
{
    public PreviewSettings()
    {
        super(false, true);
    }

    public boolean prepare(DocumentView view, String param,
                           int x, int y)
    {
        Document doc = view.getDocument();
        return (doc != null);
    }

    public CommandResult doExecute(DocumentView view, String param,
                                   int x, int y)
    {
        Component dialogParent = view.getDialogParent();

        if (dialogParent == null)
        {
            return CommandResult.STOPPED;
        }

        Preferences prefs = view.getCommandEnv().getUserPreferences();

        String [] stylesheets =
            prefs.getStrings("xhtml.previewStylesheets", StringList.EMPTY_LIST);

        PreviewSettingsEditor editor =
            new PreviewSettingsEditor(dialogParent);

        stylesheets = editor.editSettings(stylesheets);

        // A null result from the editor means the dialog was canceled, and the stored preference
        // is left unchanged.
        if (stylesheets == null)
        {
            return CommandResult.CANCELED;
        }

        // An empty list removes the preference instead of storing an empty value.
        if (stylesheets.length == 0)
        {
            prefs.remove("xhtml.previewStylesheets");
        }
        else
        {
            prefs.putStrings("xhtml.previewStylesheets", stylesheets);
        }

        return CommandResult.DONE;
    }

    // Used by Preview.
    static String[] getStylesheets(Preferences prefs)
    {
        String [] hrefs = StringList.EMPTY_LIST;
        String [] strings =
            prefs.getStrings("xhtml.previewStylesheets", null);

        if ((strings != null) && (strings.length > 0))
        {
            hrefs = new String [strings.length];
            int k = 0;

            for (String s : strings)
            {
                // Keeps only enabled entries that contain ":/" after their first character, and
                // strips the ";1" suffix. For example, "file:/s/a.css;1" yields "file:/s/a.css",
                // while "file:/s/b.css;0" is dropped.
                if ((s.indexOf(":/") > 0) &&
                    s.endsWith(";1"))
                {
                    hrefs[k++] = s.substring(0, s.length()-2);
                }
            }

            // k counts the entries kept; the array is shortened only when some entries were
            // skipped.
            if (k != hrefs.length)
            {
                hrefs = ArrayUtil.trimToSize(hrefs, k);
            }
        }

        return hrefs;
    }
}
