/*
 * While an XML document view is active, shows the text search-replace pane and repeats the last
 * search backwards.
 */
package com.obdelio.xmleditapp.desktop.search;

import com.obdelio.xmleditapp.desktop.AppAction;

public class TextFindPreviousAction extends AppAction
{
    public TextFindPreviousAction()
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

        pane.findAgain(true);
    }

    public void updateEnabled()
    {
        setEnabled(app.getActiveXMLDocumentView() != null);
    }
}
