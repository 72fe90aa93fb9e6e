/*
 * A closable tab that wraps a BrowseFilesPane. The label and tooltip are read from the pane each
 * time they are asked for, so they follow the folder the pane currently shows. Closing removes the
 * tab through the pane's App.
 */
package com.obdelio.xmleditapp.desktop.browse;

import com.obdelio.util.URLUtil;
import com.obdelio.xmleditapp.desktop.CloseableTab;

class BrowseFilesTab extends CloseableTab {
    public BrowseFilesTab(BrowseFilesPane pane) {
        super(pane.getLabel(), pane.getIcon(), 
            pane, true, true, false);
        
        // Called after the superclass constructor, so the pane receives a fully built tab.
        pane.initTab(this);
    }
    
    public BrowseFilesPane getBrowseFilesPane() {
        return (BrowseFilesPane) component;
    }
    
    public String getLabel() {
        return getBrowseFilesPane().getLabel();
    }
    
    public String getToolTip() {
        return URLUtil.toLabel(getBrowseFilesPane().getCurrentFolderURL());
    }
    
    public void closeAction() {
        getBrowseFilesPane().getApp().removeTab(this);
    }
}
