/*
 * PrintAction variant that prints only the selected node, enabled only while the active document
 * view has a selection.
 */
package com.obdelio.xmleditapp.desktop.file;

import com.obdelio.xmledit.view.DocumentView;

public final class PrintSelectionAction
    extends PrintAction
{
    public PrintSelectionAction()
    {
	super(true);
    }

    public boolean isEditingContextSensitive()
    {
	return true;
    }

    public void updateEnabled()
    {
	DocumentView docView = app.getActiveXMLDocumentView();

	setEnabled(docView != null && docView.getSelectedNode() != null);
    }
}
