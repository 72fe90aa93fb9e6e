/*
 * Shows a dialog listing the revisions of a document stored in a Drive, then either opens the
 * chosen revisions or opens two of them and compares them. run stores the drive, which
 * getRevisionURL and openRevisionSource need. Opening is split into one Runnable per revision, and
 * animate runs them one after another with a 250 ms Swing Timer delay, each under a wait cursor.
 * Index 0 is the current revision and is opened read-write from its URL; older ones are read
 * read-only from drive streams. compareRevisions adds a final step that compares the two documents
 * collected.
 */
package com.obdelio.xmleditapp.desktop.browse;

import com.obdelio.guiutil.Alert;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xmleditapp.desktop.App;
import com.obdelio.xmleditapp.desktop.AppFileChooser;
import com.obdelio.xmleditapp.desktop.CompareRevisionsService;
import com.obdelio.xmleditapp.desktop.OpenedDocument;
import com.obdelio.xmleditapp.validatehook.Reason;
import com.obdelio.xmleditapp.vdrive.Drive;
import com.obdelio.xmleditapp.vdrive.PathUtil;
import com.obdelio.xmleditapp.vdrive.Revision;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Timer;

import org.xml.sax.InputSource;

public class ListRevisions {
    public final App app;
    
    // Set by run(). Used to locate and read revisions.
    private Drive drive;
    
    public ListRevisions(App app) {
        this.app = app;
    }
    
    /**
     * Must run before the open methods, which read the drive field set here.
     */
    public void run(Drive drive,
        Revision[] revisions, String title, boolean allowCompare,
        boolean allowOpen) {
        this.drive = drive;
        
        ListRevisionsDialog dialog = new ListRevisionsDialog(app.getFrameHost());
        ListRevisionsDialog.Selection sel = dialog.selectRevisions(
            drive, revisions, title, allowCompare, allowOpen);
        if (sel == null) {
            return;     // User canceled.
        }
        
        if (sel.compare) {
            compareRevisions(sel.revisions, sel.indices);
        } else {
            openRevisions(sel.revisions, sel.indices, null);
        }
    }
    
    protected void openRevisions(Revision[] revisions, int[] indices,
        List<OpenedDocument> result) {
        LinkedList<Runnable> runnables = 
            doOpenRevisions(revisions, indices, result);
        if (!runnables.isEmpty()) {
            animate(runnables, 250);
        }
    }
    
    protected LinkedList<Runnable> doOpenRevisions(Revision[] revisions, 
        int[] indices, List<OpenedDocument> result) {
        LinkedList<Runnable> runnables = new LinkedList<Runnable>(); 
        
        final int revisionCount = revisions.length;
        
        // Indices are walked in reverse, so the last selected one is queued first. For example,
        // {0, 3} queues revision 3 and then revision 0. When comparing, openedDocs then holds
        // revision 3 before revision 0.
        for (int k = indices.length-1; k >= 0; --k) {
            int j = indices[k];
            final Revision revision = revisions[j];
            final int index = j;
            
            runnables.add(new Runnable() {
                public void run() {
                    app.waitCursor(true);
                    try {
                        openRevision(revision, index, revisionCount, result);
                    } finally {
                        app.waitCursor(false);
                    }
                }
            });
        }
        
        return runnables;
    }
    
    protected void openRevision(Revision revision, int index, int revisionCount,
        List<OpenedDocument> result) { 
        URL url = getRevisionURL(revision, index, revisionCount);
        if (url == null) {
            return;
        }
        
        // A revision that is already open is simply activated and still added to result.
        OpenedDocument doc = app.getOpenedDocument(url);
        if (doc != null) {
            // Revision already opened activate existing 
            // OpenedDocument.
            app.setActiveOpenedDocument(doc);
        } else {
            final boolean currentRevision = (index == 0);
            
            doc = app.createOpenedDocument();
            // The second argument asks for read-only mode for any revision other than the current
            // one. A false result means the user cancelled.
            if (!doc.opening(url, !currentRevision)) {
                return; // User canceled.
            }
            
            boolean ok = false;
            
            if (currentRevision) {
                // Read-write doc.
                ok = doc.open(url, false);
            } else {
                InputSource source = openRevisionSource(revision, url);
                if (source != null) {
                    try {
                        ok = doc.open(source, true);
                    } finally {
                        try {
                            // The revision stream is closed whether or not open succeeded.
                            source.getByteStream().close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
            
            if (!ok) {
                app.getFrameHost().getToolkit().beep();
                
                if (currentRevision) {
                    // For the current revision, the URL is removed from the recent list when the
                    // file no longer exists.
                    AppFileChooser.removeLastOpenedFileUnlessExists(app, url);
                }
                return;
            }
            
            app.addOpenedDocument(doc);
            
            if (currentRevision) {
                AppFileChooser.addLastOpenedURL(app, url);
            }
            
            if (doc.canCheckValidity() &&
                doc.checkingValidity(Reason.OPEN, null)) {
                doc.checkValidity(Reason.OPEN, null);
            }
        }
        
        // result receives only documents that were opened or found already open, so a failed step
        // leaves fewer entries.
        if (result != null) {
            result.add(doc);
        }
    }
    
    protected URL getRevisionURL(Revision revision, int index, 
        int revisionCount) {
        String path = revision.getPath();
        if (path == null) {
            return null;
        }
        
        boolean currentRevision = (index == 0);
        
        if (!currentRevision) {
            // Revisions other than the current one get a number suffix of revisionCount minus
            // index. With 5 revisions, index 2 gives "path 3" and index 4 gives "path 1", while
            // index 0 keeps the plain path.
            path += " " + Integer.toString(revisionCount - index);
        }
        
        return PathUtil.toURL(path, drive.getRootURI());
    }
    
    /**
     * Returns null after showing an error when the drive cannot open the revision, and
     * openRevision then treats the open as failed.
     */
    protected InputSource openRevisionSource(Revision revision, URL url) {
        InputSource source = null;
        
        try {
            source = new InputSource(drive.openRevision(revision));
            source.setSystemId(url.toExternalForm());
        } catch (IOException e) {
            Alert.showError(
                app.getFrameHost(),
                Msg.msg("BFP.cannotOpenRevision", 
                    URLUtil.toLabel(url), ThrowableUtil.reason(e)));
        }
        
        return source;
    }

    protected void compareRevisions(Revision[] revisions, int[] indices) {
        final ArrayList<OpenedDocument> openedDocs = new ArrayList<OpenedDocument>(); 
        final LinkedList<Runnable> runnables = 
            doOpenRevisions(revisions, indices, openedDocs);
        
        final CompareRevisionsService compareService = 
            app.getCompareRevisionsService();
        
        if (compareService != null) {
            // Added last, so it runs after every open step has finished and filled openedDocs.
            runnables.add(new Runnable() {
                public void run() {
                    OpenedDocument doc1 = null;
                    OpenedDocument doc2 = null;
                    
                    // Comparison happens only when exactly two documents were opened. If an open
                    // fails or the user cancels, this step does nothing.
                    if (openedDocs.size() == 2) {
                        doc1 = openedDocs.get(0);
                        doc2 = openedDocs.get(1);
                    }
                    
                    if (doc1 != null && doc2 != null) {
                        if (compareService.canCompareRevisions(doc1, doc2)) {
                            compareService.compareRevisions(doc1, doc2, true);
                        } else {
                            Alert.showInfo(
                                app.getFrameHost(),
                                Msg.msg("BFP.cannotCompareDocs",
                                    doc1.getLabel(), doc2.getLabel()));
                        }
                    }
                }
            });
        }
        
        if (!runnables.isEmpty()) {
            animate(runnables, 250);
        }
    }
    
    // --------------------------------------------------------------------
     
    protected static void animate(final LinkedList<Runnable> runnables,
        final int millis) {
        // The list must not be empty, since removeFirst would throw; callers check this. Each
        // one-shot timer fires on the event thread after millis, runs one step, then schedules the
        // next. Three steps at 250 ms start at about 250, 500 and 750 ms, plus the time each step
        // takes to run.
        final Runnable runnable = runnables.removeFirst();
        
        Timer timer = new Timer(millis, 
            new ActionListener() {
                public void actionPerformed(ActionEvent ignored) {
                    runnable.run();
                    if (!runnables.isEmpty()) {
                        animate(runnables, millis);
                    }
                }
            });
        timer.setRepeats(false);
        timer.start();
    }
}
