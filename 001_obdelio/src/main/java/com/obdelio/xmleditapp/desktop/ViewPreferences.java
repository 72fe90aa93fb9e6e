/*
 * Keeps per-document view settings, keyed by document URL, in the user preferences under
 * "viewSettings" and hands them to editors pane by pane. The URL map is loaded lazily on first
 * use; getSettings returns stored settings or computes new ones from the document's configuration
 * or from defaults, and the pane setters go through addSettings so their changes land in a stored
 * entry. As an OpenedDocumentHook it trims entries equal to freshly computed settings before close
 * or save-as, rekeys an entry when a document is saved under a new URL, and writes the map back.
 */
package com.obdelio.xmleditapp.desktop;

import com.obdelio.guiutil.MultiSplitPane;
import com.obdelio.util.Preferences;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xmledit.cssext.ImageViewportMode;
import com.obdelio.xmledit.edit.StyleSheetInfo;
import com.obdelio.xmledit.styled.FontSpec;
import com.obdelio.xmledit.view.TreeViewSettings;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.ViewSettings;
import com.obdelio.xmleditapp.config.ViewSettingsInfo;

import java.awt.Container;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Manages the per-document {@link ViewSettings view settings} stored in
 * the user preferences.
 */
public final class ViewPreferences implements OpenedDocumentHook
{
    public final Preferences preferences;

    /**
     * Stored settings of one document plus the recency data used to order entries when they are
     * written.
     */
    private static final class Entry implements Comparable<Entry>
    {
        public URL docURL;   // not null
        public ViewSettings viewSettings;  // not null

        public boolean needSaveAs; // just a little cache, =doc.isSaveAsNeeded()
        public long timeStamp; // msec of last update, 0 when only loaded

        public Entry(URL docURL, ViewSettings viewSettings)
        {
            this.docURL = docURL;
            this.viewSettings = viewSettings;

            this.needSaveAs = false;
            this.timeStamp = 0;
        }

        /**
         * Called whenever an entry is read or written for an opened document, so timeStamp marks
         * last use and needSaveAs mirrors the document's current state.
         */
        public void update(OpenedDocument opened)
        {
            needSaveAs = opened.isSaveAsNeeded();

            if (timeStamp <= 0) {
                // newly loaded entry: initialize its style sheet info

                viewSettings.initStyleSheetInfo(styleSheetInfo(opened));
            }

            // A positive time also keeps the style sheet initialization above from running again
            // for this entry.
            timeStamp = System.currentTimeMillis();
        }

        /**
         * Orders most recently used first; equal times, such as several only-loaded entries at 0,
         * fall back to URL order so the sort is deterministic.
         */
        public int compareTo(Entry other)
        {
            if (timeStamp > other.timeStamp)
                return -1;
            else if (timeStamp < other.timeStamp)
                return 1;
            else
                return URLUtil.COMPARATOR.compare(docURL, other.docURL);
        }
    }

    private static final Entry[] NO_ENTRIES = new Entry[0];

    // doc location ==> entry
    private Map<URL, Entry> userSettings;

    // remember userSettings entry during a save as
    private Entry entrySavedAs;

    public ViewPreferences(Preferences preferences)
    {
        this.preferences = preferences;
        this.userSettings = null;
    }

    /**
     * Rebuilds the map from the flat string list written by storeUserSettings, where even indexes
     * hold URLs and odd ones the serialized settings.
     */
    private static Map<URL, Entry> loadUserSettings(Preferences preferences)
    {
        Map<URL, Entry> userSettings = new HashMap<URL, Entry>();

        // Each entry has two lines : url, settings
        String[] entries = preferences.getStrings("viewSettings", null);
        if (entries != null) {
            // Rounding down to an even length drops a trailing unpaired string: 5 strings give len
            // 4 and the pairs (0,1) and (2,3).
            for (int i = 0, len = 2*(entries.length/2); i < len; i += 2) {
                String url = entries[i];
                String settings = entries[i+1];

                URL docURL = null;
                try {
                    docURL = URLUtil.createURL(url);
                } catch (MalformedURLException xx) {
                    // ignore
                }

                // Malformed URLs and local files that no longer exist are dropped; non-file URLs
                // are kept without a check.
                if (docURL != null && URLUtil.isFileURL(docURL) &&
                    !URLUtil.exists(docURL)) {
                    // ignore
                    docURL = null;
                }

                ViewSettings viewSettings = null;

                if (docURL != null)
                    viewSettings = ViewSettings.fromString(settings);

                // A pair is kept only when both the URL and the parsed settings are non-null.
                if (viewSettings != null) {
                    Entry entry = new Entry(docURL, viewSettings);
                    userSettings.put(docURL, entry);
                }
            }
        }

        return userSettings;
    }

    // may return null
    private ViewSettings getUserSettings(OpenedDocument opened)
    {
        if (userSettings == null)
            userSettings = loadUserSettings(preferences);

        // Finding an entry counts as a use: update refreshes its timestamp and save-as flag.
        Entry entry = userSettings.get(opened.getLocation());
        if (entry == null)
            return null;

        entry.update(opened);
        return entry.viewSettings;
    }

    // removes the entry if viewSettings==null
    private void setUserSettings(OpenedDocument opened, ViewSettings viewSettings)
    {
        if (userSettings == null)
            userSettings = loadUserSettings(preferences);

        URL docURL = opened.getLocation();

        if (viewSettings == null) {
            userSettings.remove(docURL);
            return;
        }

        Entry entry = userSettings.get(docURL);

        if (entry == null) {
            // created from settings passed
            entry = new Entry(docURL, viewSettings);
            userSettings.put(docURL, entry);
        } else {
            // An existing entry keeps its timestamp and only has its settings replaced before the
            // update below.
            entry.viewSettings = viewSettings;
        }

        entry.update(opened);
    }

    public ViewSettings getSettings(OpenedDocument opened)
    {
        return getSettings(opened, false);
    }

    /**
     * With addColumns false, computed settings are returned without being stored, so changes to
     * them are lost; addSettings passes true so that pane edits modify the object kept in the map.
     */
    private ViewSettings getSettings(OpenedDocument opened, boolean addColumns)
    {
        ViewSettings viewSettings = getUserSettings(opened);

        if (viewSettings == null) {
            viewSettings = newUserSettings(opened);

            if (addColumns)
                setUserSettings(opened, viewSettings);
        }

        return viewSettings;
    }

    // RETURN new settings
    private ViewSettings newUserSettings(OpenedDocument opened)
    {
        return newUserSettings(opened, null);
    }

    // RETURN new settings
    public ViewSettings newUserSettings(OpenedDocument opened, Configuration xdrv)
    {
        // A non-null xdrv overrides the document's own configuration; when the configuration
        // yields no settings, defaults are built instead.
        ViewSettings viewSettings = newConfigSettings(opened, xdrv);

        if (viewSettings == null)
            viewSettings = newDefaultSettings(opened);

        return viewSettings;
    }

    // RETURN copy of config settings, may be null
    private ViewSettings newConfigSettings(OpenedDocument opened, Configuration xdrv)
    {
        ViewSettings viewSettings = getConfigSettings(opened, xdrv);

        // Pane setters mutate stored settings in place; working on a copy keeps those changes off
        // the object the configuration returned.
        if (viewSettings != null)
            viewSettings = viewSettings.copy();

        return viewSettings;
    }

    private ViewSettings getConfigSettings(OpenedDocument opened)
    {
        return getConfigSettings(opened, null);
    }

    private ViewSettings getConfigSettings(OpenedDocument opened, Configuration xdrv)
    {
        ViewSettings viewSettings = null;

        if (xdrv == null)
            xdrv = opened.getConfiguration();

        if (xdrv != null) {
            // The configuration value under "viewSettings" is cast to ViewSettingsInfo, which
            // builds settings for the document's style sheets.
            ViewSettingsInfo viewSettingsInfo = (ViewSettingsInfo)
                xdrv.get("viewSettings");
            if (viewSettingsInfo != null)
                viewSettings = viewSettingsInfo.getViewSettings(styleSheetInfo(opened));
        }

        return viewSettings;
    }

    private static StyleSheetInfo[] styleSheetInfo(OpenedDocument opened)
    {
        StyleSheetInfo[] sheets = opened.getStyleSheetInfo();
        // An empty array becomes null so callers need only one test for no style sheets.
        if (sheets != null && sheets.length == 0)
            sheets = null;

        return sheets;
    }

    private ViewSettings newDefaultSettings(OpenedDocument opened)
    {
        ViewSettings viewSettings = new ViewSettings();
        // Only the first pane gets defaults here; the style sheet name "-" marks a tree view,
        // which the setters below test for.
        ViewSettings.Pane firstPane = viewSettings.panes[0];

        StyleSheetInfo[] sheets = styleSheetInfo(opened);
        if (sheets != null && !opened.prefersNoCSS()) {
            firstPane.styleSheetInfo = sheets[0];
            firstPane.styleSheetName = firstPane.styleSheetInfo.getTitle();
        } else {
            firstPane.styleSheetName = "-";
            firstPane.styleSheetInfo = null;
        }

        firstPane.initDefaults(true);

        // Text size comes from the tree view preference when no style sheet is used, else from the
        // styled-view font preference.
        if (firstPane.styleSheetInfo == null)
            firstPane.textSize = TreeViewSettings.getPreferredFontSize(preferences);
        else
            firstPane.textSize = FontSpec.getPreferredFontSize(preferences);

        return viewSettings;
    }

    // settings for the pane ("read" settings)
    public ViewSettings.Pane getSettings(Editor editor)
    {
        ViewSettings viewSettings = getSettings(editor.getOpenedDocument());

        return getPane(viewSettings, editor);
    }

    private static ViewSettings.Pane getPane(ViewSettings viewSettings, Editor editor)
    {
        int position = getPanePosition(editor);
        return viewSettings.panes[position];
    }

    /**
     * Maps the editor's place in a MultiSplitPane to an index into ViewSettings.panes: center 0,
     * top 1, right 2, bottom 3, left 4.
     */
    public static int getPanePosition(Editor editor)
    {
        Container parent = editor.getParent();

        if (parent != null && parent instanceof MultiSplitPane) {
            MultiSplitPane splitPane = (MultiSplitPane) parent;

            MultiSplitPane.Constraints con = splitPane.getConstraints(editor);

            switch (con.position) {
            case CENTER:
                return 0;
            case TOP:
                return 1;
            case RIGHT:
                return 2;
            case BOTTOM:
                return 3;
            case LEFT:
                return 4;
            }
        }

        return 0; // single pane
    }

    /**
     * Uses the configuration's size only when no settings are stored or the stored ones have the
     * same views; otherwise, or when that pane's size is not positive, falls back to 10 for a tree
     * view or 11 for a styled view.
     */
    public int getNormalTextSize(Editor editor)
    {
        OpenedDocument opened = editor.getOpenedDocument();

        ViewSettings viewSettings = getUserSettings(opened);
        ViewSettings configTemplate = getConfigTemplate(opened, viewSettings);
        if (configTemplate == null)
            return getDefaultTextSize(editor);

        ViewSettings.Pane pane = getPane(configTemplate, editor);

        if (pane.textSize <= 0)
            return getDefaultTextSize(editor);

        return pane.textSize;
    }

    // RETURN configTemplate if good fit, else null=treat like default
    private ViewSettings getConfigTemplate(OpenedDocument opened,
        ViewSettings lastSettings)
    {
        ViewSettings configTemplate = getConfigSettings(opened);

        if (configTemplate != null && 
            (lastSettings == null || lastSettings.sameViews(configTemplate)))
            return configTemplate;
        else
            return null;
    }

    private static int getDefaultTextSize(Editor editor)
    {
        if (editor.getStyleSheetInfo() == null) {
            // No stylesheet =treeview
            return 10;
        } else {
            return 11;
        }
    }

    public void setSettings(OpenedDocument opened, ViewSettings viewSettings)
    {
        setUserSettings(opened, viewSettings);
    }

    public void setSettings(Editor editor, ViewSettings.Pane pane)
    {
        // Either way the pane belongs to settings stored for the document; null clears it.
        ViewSettings.Pane ours = addSettings(editor);

        if (pane == null)
            ours.clear();
        else
            ours.set(pane);
    }

    private ViewSettings.Pane addSettings(Editor editor)
    {
        ViewSettings viewSettings = getSettings(editor.getOpenedDocument(), true);
        return getPane(viewSettings, editor);
    }

    // called when pane dimensions changes
    public void setPaneSize(Editor editor, double size)
    {
        // Only side panes record a size; calls for the center pane are ignored.
        if (getPanePosition(editor) == 0)
            return;

        ViewSettings.Pane pane = addSettings(editor);

        // Clamps into the open interval (0, 1): 1.5 becomes 0.999999, and 0 or a negative value
        // becomes 0.000001.
        if (size <= 0.0)
            size = 0.000001;
        else if (size >= 1.0)
            size = 0.999999;
        pane.size = size;
    }

    public void setTextSize(Editor editor, int textSize)
    {
        ViewSettings.Pane pane = addSettings(editor);

        // Clamps to 8..24: 30 is stored as 24, 5 as 8.
        if (textSize < 8)
            textSize = 8;
        else if (textSize > 24)
            textSize = 24;
        pane.textSize = textSize;
    }

    public void setDisplayImages(Editor editor, ImageViewportMode displayImages)
    {
        ViewSettings.Pane pane = addSettings(editor);

        // Tree view panes (style sheet name "-") store no image mode; styled panes turn null into
        // IMAGE.
        if ("-".equals(pane.styleSheetName))
            displayImages = null;
        else {
            if (displayImages == null)
                displayImages = ImageViewportMode.IMAGE;
        }

        pane.displayImages = displayImages;
    }

    public void setShowTags(Editor editor, ViewSettings.Tags showTags)
    {
        ViewSettings.Pane pane = addSettings(editor);

        // Same rule as display images: null for tree views, NO as the styled default.
        if ("-".equals(pane.styleSheetName))
            showTags = null;
        else {
            if (showTags == null)
                showTags = ViewSettings.Tags.NO;
        }

        pane.showTags = showTags;
    }

    public void setTreeViewDetails(Editor editor, int sections)
    {
        ViewSettings.Pane pane = addSettings(editor);

        // Only a tree view keeps details, as four bits. Any higher bit selects all four, so 0x13
        // becomes TREE_VIEW_ALL_DETAILS. Styled panes store -1.
        if ("-".equals(pane.styleSheetName)) {
            if ((sections & ~ViewSettings.TREE_VIEW_ALL_DETAILS) != 0)
                sections = ViewSettings.TREE_VIEW_ALL_DETAILS;
        } else
            sections = -1;

        pane.treeViewDetails = sections;
    }

    public void flushPreferences(App app)
    {
        // The map must be loaded before trimming and storing, which both iterate it.
        if (userSettings == null)
            userSettings = loadUserSettings(preferences);

        trimUserSettings(app);
        storeUserSettings();
    }

    private void trimUserSettings(App app)
    {
        // Only entries for documents currently open in app are checked; entries for other
        // documents are kept as they are.
        for (Iterator<Map.Entry<URL, Entry>> iter =
                 userSettings.entrySet().iterator(); iter.hasNext(); ) {
            Map.Entry<URL, Entry> kv = iter.next();

            OpenedDocument od = app.getOpenedDocument(kv.getKey());
            if (od != null) {
                Entry entry = kv.getValue();
                // newUserSettings recomputes from the document's configuration or defaults,
                // ignoring the stored entry.
                ViewSettings uv = newUserSettings(od);

                // settings identical to the newly computed ones need not be stored
                if (entry.viewSettings.equals(uv))
                    iter.remove();
            }
        }
    }

    private void storeUserSettings()
    {
        StringBuilder buf = new StringBuilder();
        boolean first = true;

        // Sorting newest first means the 100-entry cap below keeps the most recently used
        // documents.
        Entry[] entries = userSettings.values().toArray(NO_ENTRIES);
        if (entries.length > 1)
            Arrays.sort(entries);

        // Entries skipped for needSaveAs still count toward the cap, so fewer than 100 may be
        // written.
        for (int i = 0, len = Math.min(entries.length, 100); i < len; ++i) {
            Entry entry = entries[i];

            // only docs saved in existing URL
            if (entry.needSaveAs)
                continue;

            // Lines alternate URL then settings, the layout loadUserSettings reads back.
            if (first)
                first = false;
            else
                buf.append('\n');

            buf.append(entry.docURL.toExternalForm());
            buf.append('\n');
            buf.append(entry.viewSettings.toString());
        }

        // With nothing to write, the key is removed rather than stored empty.
        if (buf.length() == 0) 
            preferences.remove("viewSettings");
        else
            preferences.putString("viewSettings", buf.toString());
    }

    /**
     * Trims first so an entry equal to computed settings is not carried to the new URL, then
     * remembers the entry under the old location for documentSavedAs.
     */
    public boolean savingDocumentAs(OpenedDocument opened, URL url)
    {
        if (userSettings == null)
            userSettings = loadUserSettings(preferences);

        trimUserSettings(opened.getApp());

        entrySavedAs = userSettings.get(opened.getLocation());

        return true;
    }

    public void documentSavedAs(OpenedDocument opened, HookStatus status)
    {
        // Relies on savingDocumentAs having loaded the map; the remembered entry is cleared first
        // so a failed save leaves no state behind.
        Entry entrySavedAs = this.entrySavedAs;
        this.entrySavedAs = null;

        if (status != HookStatus.SUCCESS)
            return;

        // On success the entry moves from its old URL key to the new location, and update sets
        // needSaveAs from the saved document, which decides whether storeUserSettings writes it.
        if (entrySavedAs != null) {
            userSettings.remove(entrySavedAs.docURL);
            entrySavedAs.docURL = opened.getLocation();
            entrySavedAs.update(opened);
            userSettings.put(entrySavedAs.docURL, entrySavedAs);
        }

        storeUserSettings();
    }

    // ----------------------------------------------------------------------
    // Close
    // ----------------------------------------------------------------------

    public boolean closingDocument(OpenedDocument opened)
    {
        // Trims while the document is still open, since trimUserSettings only considers open
        // documents; documentClosed then stores the result.
        if (userSettings == null)
            userSettings = loadUserSettings(preferences);

        trimUserSettings(opened.getApp());
        return true;
    }

    public void documentClosed(OpenedDocument opened, HookStatus status)
    {
        // Relies on closingDocument having loaded the map; a failed close writes nothing.
        if (status != HookStatus.SUCCESS)
            return;

        storeUserSettings();
    }

    // ----------------------------------------------------------------------

    public boolean creatingDocument(OpenedDocument opened, URL templateURL)
    {
        // The remaining hook callbacks leave view settings untouched: the boolean ones answer true
        // and documentChecked returns its diagnostics unchanged.
        return true;
    }

    public void documentCreated(OpenedDocument opened, HookStatus status)
    {
        // empty
    }

    public boolean openingDocument(OpenedDocument opened, URL location, boolean readOnly)
    {
        return true;
    }

    public void documentOpened(OpenedDocument opened, HookStatus status)
    {
        // empty
    }

    public boolean savingDocument(OpenedDocument opened)
    {
        return true;
    }

    public void documentSaved(OpenedDocument opened, HookStatus status)
    {
        // empty
    }

    public boolean checkingDocument(OpenedDocument opened)
    {
        return true;
    }

    public Diagnostic[] documentChecked(OpenedDocument opened, HookStatus status, Diagnostic[] diag)
    {
        return diag;
    }

    public void documentDisposed(OpenedDocument opened)
    {
        // empty
    }
}
