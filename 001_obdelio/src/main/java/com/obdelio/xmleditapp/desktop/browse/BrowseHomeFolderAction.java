/*
 * Opens the file browser on the user's home folder. The URL is computed once in the constructor.
 * If there is no home directory, the action is disabled for good, because updateEnabled never
 * changes it.
 */
package com.obdelio.xmleditapp.desktop.browse;

import com.obdelio.util.FileUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.xmleditapp.desktop.LengthyAction;

import java.io.File;
import java.net.URL;

public final class BrowseHomeFolderAction extends LengthyAction {
    private final URL homeFolderURL;
    
    public BrowseHomeFolderAction() {
        File home = SystemUtil.homeDir();
        
        homeFolderURL = (home == null)? null : FileUtil.fileToURL(home);
        setEnabled(homeFolderURL != null);
    }
    
    protected boolean init() {
        return true;
    }
    
    protected void exec() {
        // Guards exec when the action is triggered even though no home folder was found.
        if (homeFolderURL != null) {
            BrowseFilesAction.openFolder(app, homeFolderURL);
        }
    }
    
    public void updateEnabled() {
        // NOP
    }
}
