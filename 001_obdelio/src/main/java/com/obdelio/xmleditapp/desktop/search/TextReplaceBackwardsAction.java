/*
 * While an XML document view is active, shows the text search-replace pane and starts a
 * search-and-replace running backwards.
 */
package com.obdelio.xmleditapp.desktop.search;

import com.obdelio.xmleditapp.desktop.AppAction;

public final class TextReplaceBackwardsAction extends AppAction
{
    public TextReplaceBackwardsAction()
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

        pane.searchReplace(true);
    }

    public void updateEnabled()
    {
        setEnabled(app.getActiveXMLDocumentView() != null);
    }
}
