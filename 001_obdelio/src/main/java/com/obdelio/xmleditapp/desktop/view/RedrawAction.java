/*
 * Rebuilds the active XML editor's view from its document's root element and reports success in
 * the status bar. When the "updateInclusionsOnRedraw" preference is on, which is the default, it
 * runs the updateInclusions command before the rebuild. The action is enabled only while an XML
 * editor is active.
 */
package com.obdelio.xmleditapp.desktop.view;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.desktop.Editor;
import com.obdelio.xmleditapp.desktop.LengthyAction;
import com.obdelio.xmleditapp.desktop.OpenedDocument;

/**
 Redraws the view of the active XML editor, first updating its inclusions
 if the preferences ask for it.
*/
public final class RedrawAction extends LengthyAction
{
    public RedrawAction()
    {
    	// empty.
    }

    protected boolean init()
    {
        return true;
    }

    protected void exec()
    {
        Editor ed = app.getActiveXMLEditor();
        if (ed == null) {
            return;
        }

	DocumentView view = ed.getDocumentView();
	Element root = view.getDocument().getRootElement();
	OpenedDocument opdoc = ed.getOpenedDocument();

        boolean updateInclusions =
	    app.getPreferences().getBoolean(
	        "updateInclusionsOnRedraw", true);
	// Inclusions are updated before the rebuild so that the rebuilt view shows their current
	// content.
	if (updateInclusions) {
	    view.executeCommandByName("updateInclusions", null, -1, -1);
	}

	// The status message appears only when rebuildView() returns true.
	if (view.rebuildView(root)) {
            app.showStatus(Msg.msg("viewRedrawn", opdoc.getShortLabel()), true);
	}
    }

    public void updateEnabled()
    {
        Editor ed = app.getActiveXMLEditor();
        setEnabled(ed != null);
    }
}
