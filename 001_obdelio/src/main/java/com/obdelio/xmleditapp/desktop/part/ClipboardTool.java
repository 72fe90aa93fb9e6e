/*
 * Toolbar button that opens a ClipboardViewer on the application's clipboard. Its static
 * showClipboardContent is also used by the popup of ClipboardContentTool, and the button ignores
 * editing-context and preference events.
 */
package com.obdelio.xmleditapp.desktop.part;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.xmleditapp.desktop.App;
import com.obdelio.xmleditapp.desktop.AppTool;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

public final class ClipboardTool extends JButton implements 
    AppTool, ActionListener {

    public ClipboardTool() {
	IconResource iconR = new IconResource(ClipboardTool.class, 
	    "clipboardTool.png");

        setIcon(iconR);
        // The same icon is used when disabled, so the button keeps its look.
        setDisabledIcon(iconR);
	DialogUtil.configureToolBarButton(this);
        setToolTipText(Msg.msg("showClipboardContent"));
	addActionListener(this);
    }

    private String helpId;
    private App app;
    private String id;

    @Override
    public void actionPerformed(ActionEvent ev) {
        showClipboardContent(this);
    }

    /**
     * The wait cursor covers only building the viewer and is reset in finally even if construction
     * throws; showContent runs after the cursor is restored.
     */
    public static void showClipboardContent(AppTool tool) {
	App app = tool.getApp();

        app.waitCursor(true);

	ClipboardViewer clipboardViewer;
	try {
	    clipboardViewer = new ClipboardViewer(app.getFrameHost(), app);
	} finally {
	    app.waitCursor(false);
	}

	clipboardViewer.showContent();
    }

    @Override
    public void setHelpId(String helpId) {
	this.helpId = helpId;
    }

    @Override
    public String getHelpId() {
	return helpId;
    }

    @Override
    public void initApp(App app, String id) {
        this.app = app;
        this.id = id;
    }

    @Override
    public App getApp() {
        return app;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void applyPreferences() {
    }

    @Override
    public void flushPreferences() {
    }

    @Override
    public void destroyApp() {
    }

    /**
     * Not context sensitive, so the application need not call editingContextChanged, which does
     * nothing here.
     */
    @Override
    public boolean isEditingContextSensitive() {
        return false;
    }

    @Override
    public void editingContextChanged() {
    }

    @Override
    public void saveStateChanged() { 
    }

    @Override
    public void activeEditorChanged() { 
    }

    @Override
    public void validityStateChanged() { 
    }

    @Override
    public void undoStateChanged() { 
    }

    @Override
    public void namespacePrefixesChanged() { 
    }
}
