/*
 * Provides the content model command with a frame that, on each refresh, finds the focused
 * application in the list tied to the original view's application and shows the content model of
 * that application's active view. When the view has no application, the list is null and refresh
 * shows nothing.
 */
package com.obdelio.xmleditapp.desktop;

import com.obdelio.xmledit.cmd.help.ShowContentModel;
import com.obdelio.xmledit.cmd.help.ShowContentModelFrame;
import com.obdelio.xmledit.view.DocumentView;

import java.util.List;

/**
 * A version of {@link com.obdelio.xmledit.cmd.help.ShowContentModel} sensitive
 * to multiwindow applications.
 */
public final class ShowContentModelCmd extends ShowContentModel {
    private static final class ShowContentModelFrameEx extends ShowContentModelFrame {
        private List<App> appList; // null when no application list is available

        public ShowContentModelFrameEx(List<App> appList) {
            // The superclass flag is true only when an application list was found.
            super(appList != null);
            this.appList = appList;
        }

        @Override
        protected void refresh() {
            // The view is looked up again on every refresh, so it follows focus between windows.
            // Each missing link (no list, no focused application, no active view, or a view that
            // cannot show a model) skips showContentModel.
            DocumentView view = null;
            if (appList != null) {
                App app = AppList.getFocusedApp(appList);
                if (app != null) {
                    view = app.getActiveDocumentView();
                }
            }

            if (view != null && canShowContentModel(view)) {
                showContentModel(view);
            }
        }
    }

    @Override
    protected ShowContentModelFrame createFrame(DocumentView view) {
        List<App> appList = null;

        // If the view belongs to no application, appList stays null.
        App app = App.getApp(view);
        if (app != null) {
            appList = AppList.getAppList(app);
        }

        return new ShowContentModelFrameEx(appList);
    }
}
