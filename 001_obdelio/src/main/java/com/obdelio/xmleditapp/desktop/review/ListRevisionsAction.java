/*
 * Shows a dialog listing every revision of the active document, or of the opened document that the
 * active document is a revision of. getCurrentRevision finds that document, and both doIt and
 * updateEnabled use it, so the action is enabled only when doIt has a starting point. doIt builds
 * one RevisionImpl per revision number, newest first, and hands them to ListRevisionsImpl.
 * ListRevisionsImpl turns each descriptor into a URL and reads that revision's bytes only when
 * asked. It takes them from stored content, or rebuilds them from the revision history under a
 * progress task.
 */
package com.obdelio.xmleditapp.desktop.review;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.PossiblyLengthyTask;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ProgressMonitor;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.SerialNumber;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmleditapp.cmd.diff.DiffSupport;
import com.obdelio.xmleditapp.cmd.diff.Revisions;
import com.obdelio.xmleditapp.desktop.App;
import com.obdelio.xmleditapp.desktop.AppAction;
import com.obdelio.xmleditapp.desktop.OpenedDocument;
import com.obdelio.xmleditapp.desktop.browse.ListRevisions;
import com.obdelio.xmleditapp.vdrive.Revision;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import org.xml.sax.InputSource;

/**
 * Shows a dialog listing the revisions of the
 * {@linkplain App#getActiveDocument Active Document}.
 * Enabled only when such revisions are available.
 */
public class ListRevisionsAction extends AppAction
{
    public ListRevisionsAction()
    {
    }

    public void doIt()
    {
        Document cur = getCurrentRevision();
        if (cur == null) {
            return;
        }

        Revisions revisions = DiffSupport.getRevisions(cur);
        if (revisions == null) {
            return;
        }

        URL location = cur.getSourceURL();
        if (location == null) {
            return;
        }

        // ---

        File file = URLUtil.urlToFile(location);
        // The label and base of every revision URL is a file-system path when the source URL maps
        // to a file, and otherwise the URL's external form.
        String path = (file != null) ? file.getPath() :
            location.toExternalForm();

        // ---

        int curRevNumber = revisions.getCurrentRevisionNumber();
        // One slot per revision number. Slot i holds revision curRevNumber - i, so with a current
        // number of 3 the array holds revisions 3, 2, 1, with the current one first.
        RevisionImpl[] revs = new RevisionImpl[curRevNumber];

        CommandEnv env = app.getCommandEnv();
        for (int i=0; i<revs.length; ++i) {
            revs[i] = new RevisionImpl(
                path, revisions, curRevNumber, curRevNumber - i, env);
        }

        // The dialog offers comparison of revisions only when the application has a
        // compare-revisions service.
        boolean compareRevisions = app.getCompareRevisionsService() != null;

        (new ListRevisionsImpl(app)).run(null, revs, path, true, compareRevisions);
    }

    public void updateEnabled()
    {
        setEnabled(getCurrentRevision() != null);
    }

    /**
     * Returns the document whose revisions should be listed, or null, in which case the action is
     * disabled. The active document qualifies when it carries revisions itself. Otherwise it may
     * be a single revision opened from another document, recognized by its URL and its serial
     * number.
     */
    private Document getCurrentRevision()
    {
        Document cur = app.getActiveDocument();
        if (cur == null) {
            return null;
        }

        if (DiffSupport.hasRevisions(cur)) {
            return cur;
        }
        
        URL location = cur.getSourceURL();
        SerialNumber serialNumber = DiffSupport.getSerialNumber(cur.getRootElement());
        if (location == null || serialNumber == null) {
            return null;
        }

        // Revision URLs built by getRevisionURL end with a space followed by the revision number,
        // and this parse expects that space as "%20". For example, "file:/d/a.xml%203" gives
        // revision 3 and the base "file:/d/a.xml".
        String s = location.toExternalForm();
        int offset = s.lastIndexOf("%20");
        if (offset < 0) {
            return null;
        }
        
        int revisionNumber = -1;
        
        try {
            revisionNumber = Integer.parseInt(s.substring(offset + 3));
        } catch (NumberFormatException e) {
            revisionNumber = -1;
        }
        
        // A missing or unparsable number ends as -1, and zero is rejected too, so only revisions
        // numbered 1 or more are accepted.
        if (revisionNumber < 1) {
            return null;
        }
        
        s = s.substring(0, offset);
        URL fileLocation = null;
        try {
            fileLocation = URLUtil.newURL(s);
        } catch (MalformedURLException e) {
            fileLocation = null;
        }
        
        if (fileLocation == null) {
            return null;
        }
        
        // The base document must already be open. Its revision history is not loaded from disk
        // here.
        OpenedDocument doc = app.getOpenedDocument(fileLocation);
        if (doc == null) {
            return null;
        }

        cur = doc.getDocument();
        
        // Matching serial numbers tie the revision to this particular document rather than to an
        // unrelated file at the same path.
        if (serialNumber.equals(
            DiffSupport.getSerialNumber(cur.getRootElement())) &&
            DiffSupport.hasRevisions(cur))
        {
            // The active document is a revision of this opened document.
            return cur;
        } else {
            return null;
        }
    }

    public void saveStateChanged()
    {
        // A save can change whether revisions are available, so the enabled state is recomputed.
        updateEnabled();
    }

    //------------------------------------------------------------------------
    // Nested classes
    //------------------------------------------------------------------------

    private static final class RevisionImpl implements Revision
    {
        /**
         * Always non-{@code null}.
         */
        public final String path;

        /**
         * Shared history of the document. Every RevisionImpl built in one doIt call points to the
         * same object.
         */
        public final Revisions revisions;
        public final int currentRevisionNumber;
        /**
         * Ranges from 1 to currentRevisionNumber. Together with currentRevisionNumber it picks the
         * data source in each getter below.
         */
        public final int revisionNumber;

        public final CommandEnv commandEnv;
    
        public RevisionImpl(String path, Revisions revisions,
            int currentRevisionNumber, int revisionNumber,
            CommandEnv commandEnv)
        {
            this.path = path;
            this.revisions = revisions;
            this.currentRevisionNumber = currentRevisionNumber;
            this.revisionNumber = revisionNumber;
            this.commandEnv = commandEnv;
        }

        public String getPath()
        {
            return path;
        }
        
        /**
         * The current revision and the one before it have dedicated fields in Revisions. Older
         * ones are read from deltas at index deltas.length - revisionNumber, so with 3 deltas
         * revision 1 is index 2 and revision 2 is index 1.
         */
        public Date getDate()
        {
            if (revisionNumber == currentRevisionNumber) {
                return revisions.getCurrentRevisionDate();
            } else if (revisionNumber == currentRevisionNumber -1) {
                return revisions.previousRevisionDate;
            } else {
                int offset = revisions.deltas.length - revisionNumber;
                return revisions.deltas[offset].date;
            }
        }
        
        public String getCreator()
        {
            if (revisionNumber == currentRevisionNumber) {
                return revisions.getCurrentRevisionEditor(commandEnv);
            } else if (revisionNumber == currentRevisionNumber -1) {
                return revisions.previousRevisionEditor;
            } else {
                int offset = revisions.deltas.length - revisionNumber;
                return revisions.deltas[offset].editor;
            }
        }
        
        /**
         * Returns -1 when the size is not known without extra work: for the current revision, and
         * for a delta whose content is null because it must be rebuilt first.
         */
        public long getSize()
        {
            if (revisionNumber == currentRevisionNumber) {
                return -1L;
            } else if (revisionNumber == currentRevisionNumber -1) {
                return revisions.previousRevisionContent.length;
            } else {
                int offset = revisions.deltas.length - revisionNumber;
                byte[] content = revisions.deltas[offset].getContent();
                return (content != null) ? content.length : -1L;
            }
        }
    
        public String getLabel()
        {
            return null;
        }
    }

    private final static class ListRevisionsImpl extends ListRevisions
    {
        public ListRevisionsImpl(App app)
        {
            super(app);
        }

        /**
         * The current revision's URL is the plain path. Other revisions get " " and their number
         * appended, for example "/d/a.xml 2". When the result cannot be made into a URL, it is
         * treated as a file path instead.
         */
        protected URL getRevisionURL(Revision revision, int row, int revisionCount)
        {
            RevisionImpl rev = (RevisionImpl) revision;
            String path = rev.path;

            if (rev.revisionNumber != rev.currentRevisionNumber) {
                // A space separates the path from the revision number.
                path = path + " " + Integer.toString(rev.revisionNumber);
            }
            // else the URL of the current revision IS the path.

            URL location = null;
            try {
                location = URLUtil.createURL(path);
            } catch (MalformedURLException x) {
                location = null;
            }
            if (location == null) {
                // Not a URL: assume a file path.
                location = FileUtil.fileToURL(new File(path));
            }

            return location;
        }
        
        /**
         * Returns null for the current revision, and when rebuilding fails, after an error alert
         * has been shown.
         */
        protected InputSource openRevisionSource(Revision revision, URL source)
        {
            byte[] content = null;
        
            RevisionImpl rev = (RevisionImpl) revision;
            if (rev.revisionNumber == rev.currentRevisionNumber) {
                return null; 
            } else if (rev.revisionNumber == rev.currentRevisionNumber -1) {
                content = rev.revisions.previousRevisionContent;
            } else {
                int offset = rev.revisions.deltas.length - rev.revisionNumber;
                content = rev.revisions.deltas[offset].getContent();
                if (content == null) {
                    // Reconstruct the content of this revision.
                    try {
                        content = getRevisionContent(rev, source);
                    } catch (Exception x) {
                        Alert.showError(app.getFrameHost(), 
                            Msg.msg("LRA.cannotOpenRevision",
                                URLUtil.toLabel(source),
                                ThrowableUtil.reason(x)));
                        return null;
                    }
                }
            }

            InputSource is = new InputSource(new ByteArrayInputStream(content));
            // The system ID lets relative references inside the revision resolve against its
            // revision URL.
            is.setSystemId(source.toExternalForm());
            return is;
        }

        /**
         * Runs the rebuild under a progress task and returns its bytes. A non-null error string
         * from execute becomes a RuntimeException, which openRevisionSource catches and reports.
         */
        private byte[] getRevisionContent(final RevisionImpl rev, final URL source)
            throws RuntimeException
        {
            // The anonymous runnable cannot assign a local variable, so it stores its result in
            // this one-element array.
            final byte[][] revisionContent = new byte[1][];

            PossiblyLengthyTask.MonitoredRunnable reconstruct =
                new PossiblyLengthyTask.MonitoredRunnable()
                {
                    public void run(ProgressMonitor monitor)
                        throws Exception
                    {
                        revisionContent[0] = rev.revisions.getRevision(rev.revisionNumber, monitor);
                    }
                    
                    public void run()
                    {
                    }
                
                    public String getMessageLog()
                    {
                        return null; // No message.
                    }
                };

            PossiblyLengthyTask theTask = new PossiblyLengthyTask(
                app.getFrameHost(),
                Msg.msg("LRA.openingRevision", 
                    URLUtil.toLabel(source)),
                reconstruct, 1000);
                
            String error = theTask.execute();
            if (error != null) {
                // Propagate the error as a RuntimeException.
                throw new RuntimeException(error);
            }
            
            return revisionContent[0];
        }
    }
}
