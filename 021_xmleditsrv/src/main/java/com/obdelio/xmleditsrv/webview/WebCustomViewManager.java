/*
 * Collects document view events and notifies the web document view. Between editStarted and
 * editCompleted, added events pile up in one shared DocumentViewEvent and are sent once when the
 * edit completes. Outside an edit, each added event is sent on its own right away.
 */
package com.obdelio.xmleditsrv.webview;

import com.obdelio.xml.doc.EditEvent;
import com.obdelio.xmledit.styled.CustomViewManager;

final class WebCustomViewManager extends CustomViewManager
{
    private DocumentViewEvent docViewEvent;
    private boolean editing;

    public WebCustomViewManager(WebViewFactory viewFactory) 
    {
        super(viewFactory);
        docViewEvent = new DocumentViewEvent();
    }

    //--------------------------------------------------------------

    public void editStarted(EditEvent e, int index)
    {
        // Clears the shared event before the edit, so the batch holds only this edit's changes.
        clearViewEvent();

        editing = true;
        super.editStarted(e, index);
    }

    public void editCompleted(EditEvent e, int index)
    {
        super.editCompleted(e, index);

        editing = false;
        // Notifies after super.editCompleted, so events added during completion are included.
        notifyViewChanged();
    }

    //--------------------------------------------------------------

    private void clearViewEvent()
    {
        docViewEvent.clear();
    }

    private void notifyViewChanged()
    {
        ((WebDocumentView) viewFactory.getDocumentView()).notifyViewChanged(
            docViewEvent);
    }

    public void addDocumentViewEvent(DocumentViewEvent.ChangeType type, 
                                     Object... arguments)
    {
        // Outside an edit, the event is cleared first so that the notification carries only this
        // single event.
        if (!editing) {
            clearViewEvent();
        }
		
        docViewEvent.add(type, arguments);

        if (!editing) {
            notifyViewChanged();
        }
    }
}
