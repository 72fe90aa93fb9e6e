/*
 * While an XML document view is active, shows the text search-replace pane and starts a forward
 * text search.
 */
package com.obdelio.xmleditapp.desktop.search;

import com.obdelio.xmleditapp.desktop.AppAction;

public final class TextSearchAction extends AppAction
{
    public TextSearchAction()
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

        pane.search(false);
    }

    public void updateEnabled()
    {
        setEnabled(app.getActiveXMLDocumentView() != null);
    }
}
