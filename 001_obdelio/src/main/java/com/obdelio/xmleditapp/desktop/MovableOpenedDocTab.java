/*
 * A document tab that can move its document to a new application window. The move can start from a
 * popup item, shown only when the "XXE.Feature.NewWindow" system property is set and a new window
 * can be opened, or from detaching the tab. Both paths run moveToNewWindow1, which opens the
 * window and, after a 250 ms timer, moves the document from the old app to the new one with its
 * settings but no tab position. moveToNewWindow2 then waits another 250 ms before raising the new
 * frame and centering the view if the moved document is the active one there.
 */
package com.obdelio.xmleditapp.desktop;

import com.obdelio.guiutil.MultiSplitPane;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.Timer;

public class MovableOpenedDocTab extends OpenedDocTab
{
    public MovableOpenedDocTab(OpenedDocument odoc, MultiSplitPane workArea,
        boolean active)
    {
        super(odoc, workArea, active);
    }

    @Override
    protected JPopupMenu createPopupMenu()
    {
        JPopupMenu p = super.createPopupMenu();

        if( openedDoc.
                getApp().
                getCommandEnv().
                getSystemProperty("XXE.Feature.NewWindow") != null
            &&
            openedDoc.getApp().canOpenNewWindow() ) {

            JMenuItem mi = new JMenuItem(Msg.msg("moveDocumentToNewWindow"));

            final MovableOpenedDocTab t = this;

            mi.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent ev) {
                        t.moveToNewWindow1();
                    }
                });

            // The separator and item go at positions 1 and 2, right after the first entry of the
            // base menu.
            p.insert(new JPopupMenu.Separator(), 1);
            p.insert(mi, 2);
        }

        return p;
    }

    @Override
    public void detachTab()
    {
        moveToNewWindow1();
    }

    private void moveToNewWindow1()
    {
        // A null newApp means no window was opened, and nothing is moved.
        final App newApp = openedDoc.getApp().openNewWindow();
        if( newApp != null ) {
            final OpenedDocument movedDoc = openedDoc;

            Timer timer = new Timer(250, new ActionListener()
                {
                    public void actionPerformed(ActionEvent ev)
                    {
                        App oldApp = movedDoc.getApp();

                        int n = oldApp.indexOfOpenedDocument(movedDoc);
                        // The document may have left the old app before the timer fires; in that
                        // case the move stops.
                        if( n < 0 ) {
                            // Error
                            return;
                        }

                        OpenedDocSettings settings = (OpenedDocSettings)
                            oldApp.getOpenedDocumentSettings(movedDoc);

                        // Do not pass tab position to newApp.
                        settings.tabPosition = null;

                        oldApp.removeOpenedDocument(n, false);

                        // The document is pointed at newApp before being added to it.
                        movedDoc.setApp(newApp);
                        newApp.addOpenedDocument(movedDoc, settings);

                        moveToNewWindow2(newApp, movedDoc);
                    }
                });

            timer.setRepeats(false);
            timer.start();
        }
    }

    private void moveToNewWindow2(final App newApp,
        final OpenedDocument movedDoc)
    {
        Timer timer = new Timer(250, new ActionListener()
            {
                public void actionPerformed(ActionEvent ev)
                {
                    JFrame frame = newApp.getFrameHost();
                    if( frame != null ) {
                        frame.toFront();
                    }

                    Editor editor = newApp.getActiveXMLEditor();

                    // Centering happens only when the new window's active editor shows the moved
                    // document.
                    if( editor != null &&
                        editor.getOpenedDocument() == movedDoc ) {

                        DocumentView view = editor.getDocumentView();
                        if( view != null ) {
                            view.executeCommandByName("center", null, -1, -1);
                        }
                    }
                }
            });

        timer.setRepeats(false);
        timer.start();
    }
}
