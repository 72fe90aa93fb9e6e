/*
 * While an XML document view is active, shows the text search-replace pane and starts a text
 * search running backwards.
 */
package com.obdelio.xmleditapp.desktop.search;

import com.obdelio.xmleditapp.desktop.AppAction;

public final class TextSearchBackwardsAction extends AppAction
{
    public TextSearchBackwardsAction()
    {
    }

    public void doIt()
    {
        // Also guards calls made while the action is disabled.
        if (!isEnabled()) {
            return;
        }

        TextSearchReplacePane pane = (TextSearchReplacePane)
            app.ensurePartIsVisible("textSearchReplacePane");

        pane.search(true);
    }

    public void updateEnabled()
    {
        setEnabled(app.getActiveXMLDocumentView() != null);
    }
}
