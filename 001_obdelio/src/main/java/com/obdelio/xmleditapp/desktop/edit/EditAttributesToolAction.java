/*
 * Opens a tool window for the attributes of the element chosen in the active XML view. Once the
 * window is visible, it follows changes of editor and of editing context. The tool is created on
 * first use and reused after that. follow() runs before each open so the window never shows stale
 * content.
 */
package com.obdelio.xmleditapp.desktop.edit;

import com.obdelio.guiutil.ToolPosition;
import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.cmd.attribute.EditAttributesTool;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.desktop.AppAction;

/**
 * Opens a tool window editing the attributes of the element selected or
 * containing the caret in the active view; while open, it follows that view.
 */
public final class EditAttributesToolAction extends AppAction
{
    private EditAttributesTool tool;

    @Override 
    public void doIt() {
	// The tool is created once and then reused by every later call.
	if (tool == null)
	    tool = new EditAttributesTool(app.getFrameHost(), getDialogTitle());

	follow();
	tool.open(ToolPosition.TOP | ToolPosition.RIGHT);
    }

    private void follow() {
	DocumentView view = app.getActiveXMLDocumentView();
	Element element = null;

	if (view == null) {
	    // With no active XML view, the document is cleared, and the element stays null so it is
	    // cleared as well.
	    tool.setDocument(null);
	} else {
	    if (tool.getDocument() != view.getDocument())
		tool.setDocument(view.getDocument());
	    element = view.getSelectedElement(true);
	}

	// The tool is updated only when its element or document actually changes.
	if (element != tool.getElement())
	    tool.setElement(element);
	if (element != null)
	    tool.setEditable(element.isEditable());
    }

    @Override 
    public void updateEnabled() {
	setEnabled(app.getActiveXMLDocumentView() != null);
    }

    @Override 
    public boolean isEditingContextSensitive() {
	return true;
    }

    @Override 
    public void editingContextChanged() {
	super.editingContextChanged();
	// A hidden tool is not updated; doIt brings it up to date when it opens again.
	if (tool != null && tool.isVisible())
	    follow();
    }

    @Override 
    public void activeEditorChanged() {
	super.activeEditorChanged();
	if (tool != null && tool.isVisible())
	    follow();
    }
}
