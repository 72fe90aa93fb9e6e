/*
 * Tab whose label, icon and tool tip come from a SearchFilesPane, and whose close action removes
 * it through the application that pane received in initApp.
 */
package com.obdelio.xmleditapp.desktop.browse;

import com.obdelio.xmleditapp.desktop.CloseableTab;

/**
 * Closeable tab of a {@link SearchFilesPane}.
 */
class SearchFilesTab extends CloseableTab {
    public SearchFilesTab(SearchFilesPane pane) {
        super(pane.getLabel(), pane.getIcon(), pane, true, true, false);
    }

    public SearchFilesPane getSearchFilesPane() {
        return (SearchFilesPane) component;
    }

    public String getToolTip() {
        return getSearchFilesPane().getToolTip();
    }

    public void closeAction() {
        getSearchFilesPane().getApp().removeTab(this);
    }
}
