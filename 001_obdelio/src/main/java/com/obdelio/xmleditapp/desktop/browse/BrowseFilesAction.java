/*
 * Lets the user pick a folder and shows it in a BrowseFilesPane tab, and also serves as the
 * BrowseFilesService that other parts use to browse a URL. init chooses the starting location and
 * the kind of chooser, based on the "useURLChooser" preference, and leaves the choice in folderURL
 * for exec. openFolder is the shared entry point that the other browse actions also call. It
 * reuses a pane already showing that folder, or creates a new tab. toFolderURL turns a document
 * URL into something browsable: a path ending in "/", a local directory, or a zip archive wrapped
 * in a jar: URL.
 */
package com.obdelio.xmleditapp.desktop.browse;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.ChooseURL;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xmleditapp.base.MIMETypes;
import com.obdelio.xmleditapp.desktop.App;
import com.obdelio.xmleditapp.desktop.AppFileChooser;
import com.obdelio.xmleditapp.desktop.AppPart;
import com.obdelio.xmleditapp.desktop.BrowseFilesService;
import com.obdelio.xmleditapp.desktop.LengthyAction;
import com.obdelio.xmleditapp.desktop.OpenedDocument;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.SwingUtilities;

public class BrowseFilesAction extends LengthyAction 
        implements BrowseFilesService {
    /**
     * Written by init and read by exec; null means the chooser was cancelled, in which case exec
     * does not run.
     */
    protected URL folderURL;
    
    protected boolean init() {
        boolean useURLChooser = 
            app.getPreferences().getBoolean("useURLChooser", false);
        
        URL currentURL = null;
        
        OpenedDocument doc = app.getActiveOpenedDocument();
        if (doc != null) {
            currentURL = doc.getLocation();
            
            // The plain directory chooser handles only file URLs, so other locations are dropped
            // and the last opened file is used as the start point instead.
            if (!useURLChooser) {
                if (currentURL != null && !URLUtil.isFileURL(currentURL)) {
                    // e.g.: jar:file:/tmp/test.xml.zip!/test.xml
                    currentURL = null;
                }
            }
        }
        
        if (currentURL == null) {
            if (useURLChooser) {
                currentURL = AppFileChooser.getLastOpenedURL(app);
            } else {
                currentURL = AppFileChooser.getLastOpenedFileURL(app);
            }
        }
        
        if (useURLChooser) {
            if (currentURL != null) {
                // The URL chooser opens in the folder that contains the starting URL, not on the
                // URL itself.
                currentURL = URLUtil.getParent(currentURL);
            }
            
            URL[] choices = null;
            
            // The choices are the parent folders of recently opened URLs, in order and without
            // duplicates. For example, recent URLs /a/x.xml, /a/y.xml and /b/z.xml give two
            // choices, so the 3-slot array is trimmed to 2.
            URL[] lastURLs = AppFileChooser.getLastOpenedURLs(app);
            int n = lastURLs.length; 
            
            if (n > 0) {
                choices = new URL[n];
                
                int j = 0;
                
                for (URL url : lastURLs) {
                    URL folder = URLUtil.getParent(url);
                    if (folder != null) {
                        boolean ok = true;
                        
                        // Remove duplicates.
                        for (int i = 0; i < j; ++i) {
                            if (folder.equals(choices[i])) {
                                ok = false;
                                break;
                            }
                        }
                        
                        if (ok) {
                            choices[j++] = folder;
                        }
                    }
                }
                
                // j is also lower when a parent is null and skipped, not only when there are
                // duplicates.
                if (j != n) {
                    choices = ArrayUtil.trimToSize(choices, j);
                }
            }
            
            folderURL = 
                app.getFileChooser().getURLChooser(app.getFrameHost()).
                    selectOpenDirectory(currentURL, choices);
        } else {
            folderURL = ChooseURL.chooseOpenDirectoryURL(
                app.getFrameHost(), currentURL, null);
		}
        
        return (folderURL != null);
    }
    
    protected void exec() {
        openFolder(app, folderURL);
    }
    
    /**
     * Returns false only when a new pane cannot read the folder, after showing the error. A pane
     * is reused when its current folder URL equals folderURL.
     */
    public static boolean openFolder(App app, URL folderURL) 
    {
        BrowseFilesPane pane = null;
        
        AppPart[] parts = app.getParts();
        for (AppPart part : parts) {
            if (part instanceof BrowseFilesPane) {
                BrowseFilesPane candidate = (BrowseFilesPane) part;
                if (candidate.getCurrentFolderURL().equals(folderURL)) {
                    pane = candidate;
                    break;
                }
            }
        }
        
        // true only for a reused pane. Only a reused pane is refreshed, to pick up changes since
        // it was last shown; a newly built pane is only focused.
        boolean visiblePane = false;
        
        if (pane != null) {
            app.ensurePartIsVisible(pane);
            visiblePane = true;
        } else {
            try {
                pane = new BrowseFilesPane(folderURL);
            } catch (IOException e) {
                Alert.showError(
                    app.getFrameHost(),
                    Msg.msg("BFP.cannotOpenFolder",
                        URLUtil.toLabel(folderURL), ThrowableUtil.reason(e)));
                return false;
            }
            
            app.addTab(new BrowseFilesTab(pane), null, false);
        }
        
        final BrowseFilesPane _pane = pane;
        final boolean _visiblePane = visiblePane;
        
        // Deferred with invokeLater, so focusing and refreshing happen after the tab has been
        // added or made visible.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                _pane.focusPane();
                if (_visiblePane) {
                    _pane.refreshPane();
                }
            }
        });
        
        return true;
    }
    
    /**
     * The action is always enabled.
     */
    public void updateEnabled() {
        // NOP
    }
    
    // Implementation of BrowseFilesService --------------------------------
    
    public boolean canBrowseFiles(URL url)
    {
        // Uses the same conversion as browseFiles, so the answer matches what browseFiles will
        // accept.
        return (toFolderURL(url) != null);
    }
    
    private URL toFolderURL(URL url)
    {
        String path = url.getPath();
        if (path == null || path.length() == 0) {
            return null;
        }
        
        // A path ending in "/" is taken as a folder without checking that it exists.
        if (path.endsWith("/")) {
            return url;
        }
        
        // A file URL that names an existing directory is rebuilt with FileUtil.fileToURL.
        if (URLUtil.isFileURL(url)) {
            File file = URLUtil.urlToFile(url);
            if (file != null && file.isDirectory()) {
                return FileUtil.fileToURL(file);
            }
        }
        
        URL folderURL = null;
        
        // A zip archive is recognised from its MIME type info when that is known, and from
        // MIMETypes.isZipArchive on the path otherwise. file:/tmp/test.xml.zip becomes
        // jar:file:/tmp/test.xml.zip!/. A malformed result leaves folderURL null.
        MIMETypes mimeTypes = MIMETypes.getMIMETypes(null);
        MIMETypes.Info typeInfo = mimeTypes.get(null, path);
        
        if ((typeInfo != null && typeInfo.isZipArchive) ||
            (typeInfo == null && MIMETypes.isZipArchive(null, path))) {
            String urlText = "jar:" + url.toExternalForm() + "!/";
            try {
                folderURL = URLUtil.newURL(urlText);
            } catch (MalformedURLException ignored) {
            }
        }
        
        return folderURL;
    }
    
    /**
     * Shows an error and returns false when the URL cannot be turned into a folder. Otherwise the
     * result of openFolder is returned.
     */
    public boolean browseFiles(URL url)
    {
        URL folderURL = toFolderURL(url);
        
        if (folderURL == null) {
            Alert.showError(
                app.getFrameHost(),
                Msg.msg("BFP.cannotOpenFolder",
                    URLUtil.toLabel(url),
                    Msg.msg("BFP.notBrowsable")));
            return false;
        } else {
            return openFolder(app, folderURL);
        }
    }
}
