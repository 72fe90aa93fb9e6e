/*
 * Opens a file-browser pane on the folder that contains the active document. When no document is
 * active, it uses the most recently opened URL instead. init always returns true, so exec runs at
 * once, and updateEnabled turns the action off when neither location is known.
 */
package com.obdelio.xmleditapp.desktop.browse;

import com.obdelio.util.URLUtil;
import com.obdelio.xmleditapp.desktop.AppFileChooser;
import com.obdelio.xmleditapp.desktop.LengthyAction;
import com.obdelio.xmleditapp.desktop.OpenedDocument;

import java.net.URL;

public final class BrowseCurrentFolderAction extends LengthyAction {
    protected boolean init() {
        return true;
    }
    
    protected void exec() {
        URL currentURL = getCurrentURL();
        if (currentURL != null) {
            // If getParent returns null, nothing is opened and no message is shown.
            URL folderURL = URLUtil.getParent(currentURL);
            if (folderURL != null) {
                BrowseFilesAction.openFolder(app, folderURL);
            }
        }
    }
    
    private URL getCurrentURL() {
        OpenedDocument doc = app.getActiveOpenedDocument();
        if (doc != null) {
            return doc.getLocation();
        } else {
            return AppFileChooser.getLastOpenedURL(app);
        }
    }
    
    public void updateEnabled() {
        setEnabled(getCurrentURL() != null);
    }
}
