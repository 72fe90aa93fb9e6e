package com.obdelio.xmleditapp.desktop.file;

import com.obdelio.guiutil.ToolPosition;
import com.obdelio.xmledit.cmd.validate.DiagnosticsTool;
import com.obdelio.xmleditapp.desktop.AppAction;
import com.obdelio.xmleditapp.desktop.OpenedDocument;

/**
 * Opens a tool window listing the diagnostics of the active document; while
 * open, it follows the active view and its validity state.
 */
public final class DiagnosticsToolAction extends AppAction
{
    private DiagnosticsTool tool;

    public void doIt() {
	if (tool == null)
	    tool = new DiagnosticsTool(app.getFrameHost(), getDialogTitle());

	follow();
	tool.open(ToolPosition.BOTTOM | ToolPosition.RIGHT);
    }

    private void follow() {
	OpenedDocument active = app.getActiveOpenedDocument();

	tool.setDocumentView(app.getActiveDocumentView());
	tool.setDiagnostics((active == null)? null : active.getDiagnostics());
    }

    public void updateEnabled() {
	setEnabled(app.getActiveOpenedDocument() != null);
    }

    public void activeEditorChanged() {
	super.activeEditorChanged();
	validityStateChanged();
    }

    public void validityStateChanged() {
	if (tool != null && tool.isVisible())
	    follow();
    }
}
