/*
 * Keeps a document's revision history as text: the current document is the newest content, and
 * older revisions are rebuilt by decoding Base64 VCDIFF deltas one after another toward older
 * content. load parses "#number date editor" entries; the first entry describes the revision whose
 * content is the document as loaded, and the rest become Delta objects. save writes a header for a
 * new current revision, then a delta that rebuilds the loaded content from the current document,
 * then the older deltas. getRevision decodes from the newest available content and caches decoded
 * bytes in some deltas to shorten later requests.
 */
package com.obdelio.xmleditapp.cmd.diff;

import com.obdelio.util.Base64;
import com.obdelio.util.Console;
import com.obdelio.util.NoProgressMonitor;
import com.obdelio.util.ProgressMonitor;
import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.cmd.diff.vcdiff.ByteAccess;
import com.obdelio.xmleditapp.cmd.diff.vcdiff.VcdiffDecoder;
import com.obdelio.xmleditapp.cmd.diff.vcdiff.VcdiffEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;

/**
 * Document revisions stored as Base64 encoded VCDIFF deltas.
 * 
 * <p> Previous revisions are obtained by progressively applying the deltas
 * to the content of the previous revision, starting from the current
 * content of the document.
 * 
 * <p>
 * <b>Serialized representation of Revisions</b>
 * <pre>
 * &lt;?xxe-revisions
 * #revisionNumber datetime editor
 * Base64 encoded VCDIFF delta
 * ...
 * ?&gt;
 * </pre>
 * 
 * <p> The first entry is the header of the current revision and has no
 * delta, its content being the document itself.
 * 
 * @exclude
 */
public final class Revisions {
    /**
     * An empty history: getCurrentRevisionNumber is 1, and save writes only the "#1" header.
     */
    Revisions() {
        this(null, null, null, null);
    }
    
    /**
     * @param previousRevisionContent Bytes representing some previous 
     * revision of some Document. Possibly null.
     * @param deltas Possibly null.
     */
    Revisions(Date previousRevisionDate, String previousRevisionEditor,
        byte[] previousRevisionContent, Delta[] deltas) {
        
        this.previousRevisionDate = previousRevisionDate;
        this.previousRevisionEditor = previousRevisionEditor;
        this.previousRevisionContent = previousRevisionContent; 
        this.deltas = deltas; // May be null.
    }
    
    /** Possibly null. */
    public final Date previousRevisionDate;
    /** Possibly null. */
    public final String previousRevisionEditor;
    /** Possibly null. */
    public final byte[] previousRevisionContent;
    /** Possibly null. */
    public final Delta[] deltas; 

    /**
     * Returns null if any entry is malformed, no entry exists, the delta numbering is wrong or the
     * document cannot be serialized. Lines after a header accumulate as that entry's data until
     * the next '#'.
     */
    static Revisions load(String text, Document document) {
        Date previousRevisionDate = null;
        String previousRevisionEditor = null;
        ArrayList<Delta> deltas = new ArrayList<Delta>();
        
        String header = null;
        StringBuilder data = new StringBuilder();
        
        String[] lines = StringUtil.split(text, '\n');
        for (String line : lines) {
            line = line.trim();
            if (line.length() == 0) {
                continue;
            } else if (line.startsWith("#")) {
                // An entry is complete only when the next header arrives; the last one is flushed
                // after the loop.
                if (header != null) {
                    Delta nextDelta = Delta.load(header, data.toString());
                    if (nextDelta == null) {
                        return null;
                    }
                    
                    // The first entry supplies the date and editor of the revision whose content
                    // is the document as loaded; later entries are deltas.
                    if (previousRevisionDate == null) {
                        previousRevisionDate = nextDelta.date;
                        previousRevisionEditor = nextDelta.editor;
                    } else {
                        deltas.add(nextDelta);
                    }
                }
                
                header = line;
                data.setLength(0);
            } else {
                data.append(line);
                data.append('\n');
            }
        }
        
        if (header != null) {
            Delta nextDelta = Delta.load(header, data.toString());
            if (nextDelta == null) {
                return null;
            }
            
            if (previousRevisionDate == null) {
                previousRevisionDate = nextDelta.date;
                previousRevisionEditor = nextDelta.editor;
            } else {
                deltas.add(nextDelta);
            }
        }
        
        // Serializing the document now gives the bytes that the stored deltas decode from, so
        // toBytes must produce the same bytes here as at save time.
        byte[] previousRevisionContent = toBytes(document);
        
        if (previousRevisionDate == null || previousRevisionEditor == null ||
            previousRevisionContent == null) {
            return null;
        }
        
        Delta[] deltaArray = null;
        int size = deltas.size();
        if (size > 0) {
            deltaArray = new Delta[size];
            deltas.toArray(deltaArray);
            
            // Dumb check on delta furnished by Delta.load().
            int revisionNumber = size;
            for (Delta delta : deltaArray) {
                if (delta.revisionNumber != revisionNumber) {
                    return null;
                }
                --revisionNumber;
            }
        }

        return new Revisions(previousRevisionDate, previousRevisionEditor,
                             previousRevisionContent, deltaArray);
    }
    
    /**
     * After loading a header and two deltas, the current number is 4, so this writes "#4" with the
     * current date and editor, then "#3" with a new delta, then the old "#2" and "#1".
     */
    void save(Document document, Writer writer) throws IOException {
        writer.write("<?xxe-revisions"); writer.write('\n');

        int revisionNumber = getCurrentRevisionNumber();
        
        Delta currentDelta = new Delta(
            revisionNumber, getCurrentRevisionDate(),
            getCurrentRevisionEditor(document), null);
        currentDelta.save(writer);
        
        if (previousRevisionContent != null) {
            byte[] currentRevisionContent = toBytes(document);
            ByteAccess target = new ByteAccess(
                currentRevisionContent, false);
            ByteAccess source = new ByteAccess(
                previousRevisionContent, false);
            
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            OutputStream out = new Base64.OutputStream(bout);
            try {
                VcdiffEncoder enc = new VcdiffEncoder();
                // The delta written below is later decoded in getRevision with the current
                // document's bytes as its source, yielding the content of the revision loaded
                // earlier.
                enc.encode(target, source, out);
                out.flush();
            } finally {
                // Closing the Base64 stream in finally flushes any pending output before bout is
                // read as ASCII text.
                out.close();
            }
   
            Delta previousDelta = new Delta(
                revisionNumber-1, previousRevisionDate, previousRevisionEditor,
                bout.toString("US-ASCII"));
            previousDelta.save(writer);
        }
        
        if (deltas != null) {
            for (Delta delta : deltas) {
                delta.save(writer);
            }
        }

        writer.write("?>");
    }
    
    /** @exclude */
    public int getCurrentRevisionNumber() {
        // One for each delta, one for the newest header, and one more when loaded content exists;
        // a header plus two deltas gives 2+1+1 = 4.
        int result = (deltas != null ? deltas.length : 0)+1;
        if (previousRevisionContent != null) {
            ++result;
        }
        return result;
    }
    
    /** @exclude */
    public Date getCurrentRevisionDate() {
        // A new Date on each call, so the header written by save carries the time of saving.
        return new Date(); // Now.
    }
    
    /** @exclude */
    public String getCurrentRevisionEditor(Document document) {
        CommandEnv env = DocumentView.getCommandEnv(document, true); 
        return getCurrentRevisionEditor(env);
    }
    
    /** @exclude */
    public String getCurrentRevisionEditor(CommandEnv env) { 
        return RemarkInfo.getCurrentEditorId(env);
    }
    
    /**
     * Serializes to UTF-8 bytes with inclusions preserved and the document type set when it is an
     * actual one. It returns null after printing the IOException, which makes load return null.
     */
    public static byte[] toBytes(Document document) {
        try {
            StringWriter writer = new StringWriter();
            DocumentWriterBase documentWriter = 
                new DocumentWriterBase(writer);
            documentWriter.setEncoding("UTF-8");
            
            PrefixEntry[] prefixPrefs = document.getPrefixPreferences(true);
            if (prefixPrefs != null) {
                documentWriter.setPrefixPreferences(prefixPrefs);
            }
   
            documentWriter.setPreserveInclusions(true);
            
            DocumentType documentType = DocumentTypeUtil.getDocumentType(
                document);
            if (documentType != null && 
                DocumentTypeUtil.isActualDocumentType(documentType)) {
                documentWriter.setDocumentType(documentType);
            }
   
            documentWriter.setFavorInteroperability(false);
            documentWriter.write(document);
            return writer.toString().getBytes("UTF-8");
        } catch (IOException x) {
            x.printStackTrace();
            return null;
        }
    }
    
    /**
     * @param revisionNumber Revision number &ge; 1, &lt; current revision
     * number.
     * @param monitor Possibly null.
     * @return bytes representing the requested revision or null if the
     * monitor canceled the operation.
     * @exception IndexOutOfBoundsException if revisionNumber is out of range
     * @exception IOException if a delta cannot be decoded
     */
    public byte[] getRevision(int revisionNumber, ProgressMonitor monitor)
        throws IndexOutOfBoundsException, IOException {
        
        // Valid numbers run from 1 to the current number minus 1; the current revision itself is
        // the document.
        int currentRevisionNumber = getCurrentRevisionNumber();

        if (revisionNumber < 1 || 
            revisionNumber >= currentRevisionNumber) {
            throw new IndexOutOfBoundsException(
                revisionNumber + " < 1 || " + revisionNumber + 
                " >= " + currentRevisionNumber);
        }

        if (monitor == null) {
            monitor = new NoProgressMonitor();
        }
        
        monitor.start();
        
        try {    
            // One step for the loaded content plus one per delta decoded. With current 5 and
            // request 2, there are 3 steps: revision 4, then deltas #3 and #2. A request for 4
            // decodes nothing and returns previousRevisionContent.
            int nSteps = currentRevisionNumber - revisionNumber;
            if (!monitor.stepCount(nSteps)) {
                return null;
            }
    
            int step = 0;
            if (!monitor.step(step++)) {
                return null;
            }
            
            byte[] previousRevision = previousRevisionContent;
    
            nSteps--; // Since we already did +1 for current revision.
            
            if (nSteps > 0) {
                // nSteps > 0 means the request is at least two below the current number, which
                // requires stored deltas.
                assert deltas != null;
                int first = 0;
                int n = deltas.length;
                
                // Find the last cached content on the way to the requested
                // revision.
                for (int i = 0; i < n; ++i) {
                    Delta delta = deltas[i];
                    
                    if (delta.content != null) {
                        previousRevision = delta.content;
                        first = i+1;
                    }
    
                    if (delta.revisionNumber == revisionNumber) {
                        break;
                    }
                }
    
                // Retrieve requested revision.
                for (int i = 0; i < n; ++i) {
                    Delta delta = deltas[i];
                    
                    if (!monitor.step(step++)) {
                        return null;
                    }
    
                    if (i >= first) {
                        if (!monitor.message(
                            Msg.msg("decodingRevision", 
                                Integer.valueOf(delta.revisionNumber)), 
                            Console.MessageType.INFO)) {
                            return null;
                        }
                        
                        ByteAccess source = new ByteAccess(
                            previousRevision, false);
                        
                        ByteArrayInputStream bin = new ByteArrayInputStream(
                            delta.data.getBytes("US-ASCII"));
                        java.io.InputStream in = new Base64.InputStream(bin);
                        
                        ByteAccess target = new ByteAccess();
                        VcdiffDecoder dec = new VcdiffDecoder();
                        // The source is the next newer revision's bytes; the output is the
                        // revision this delta numbers.
                        dec.decode(source, in, target);
                        
                        previousRevision = target.getBytes();
                        assert delta.content == null;
                        // Caches decoded bytes at indexes 20, 40 and so on (never 0), so later
                        // requests start from the nearest cached point.
                        if (i > 0 && (i % Delta.SAVED_CONTENT_FREQUENCY) == 0) {
                            delta.content = previousRevision;
                        }
                    }
                        
                    if (delta.revisionNumber == revisionNumber) {
                        break;
                    }
                }
            }
            
            return previousRevision;
        } finally {
            monitor.stop();
        }
    }
    
    /**
     * One entry of the history. data is null for header-only entries, and content caches decoded
     * bytes once getRevision stores them.
     */
    public static final class Delta {
        /** The revision number of the version obtained when this delta is
            applied to the previous delta. */ 
        public final int revisionNumber;
        /** May not be null. */
        public final Date date;
        /** May not be null. */
        public final String editor;
        /** VCDIFF delta, Base64 encoded. Possibly null. */
        public final String data;
        /** @exclude */
        private byte[] content;
        
        public Delta(int revisionNumber, Date date, String editor, 
            String data) {
            this.revisionNumber = revisionNumber;
            this.date = date;
            this.editor = editor;
            this.data = data;
        }
        
        /**
         * Parses "#n date editor". The editor is everything after the second space, so it may
         * contain spaces; "#3 2011-10-17T14:23:25Z some one" gives 3 and "some one". Returns null
         * for a non-positive number, a bad date or an empty editor.
         */
        private static Delta load(String header, String data) {
            header = header.trim();

            int sep1 = header.indexOf(' ');
            if (sep1 < 0) {
                return null;
            }

            int sep2 = header.indexOf(' ', sep1+1);
            if (sep2 < 0) {
                return null;
            }

            // Skips the first character, which the caller guarantees is '#'.
            String revisionNumberStr = header.substring(1, sep1);
            String dateStr = header.substring(sep1+1, sep2);
            String editor = header.substring(sep2+1).trim();
            
            int revisionNumber = -1;
            try {
                revisionNumber = Integer.parseInt(revisionNumberStr);
            } catch (NumberFormatException x) {
            }
            
            Date date = RemarkInfo.parseDate(dateStr);
            
            if (revisionNumber > 0 && date != null && editor.length() != 0) {
                // Blank data becomes null, marking a header-only entry.
                String delta = data.trim();
                if (delta.length() == 0) {
                    delta = null;
                }
                
                return new Delta(revisionNumber, date, editor, delta);
            }
            
            return null;
        }
    
        /**
         * Writes the header in the format load reads, followed by the data line when there is one.
         */
        private void save(Writer writer) throws IOException {
            writer.write('#');
            writer.write(Integer.toString(revisionNumber));
            writer.write(' ');
            writer.write(RemarkInfo.formatDate(date));
            writer.write(' ');
            writer.write(editor);
            writer.write('\n');
            
            if (data != null) {
                writer.write(data);
                writer.write('\n');
            }
        }
        
        /**
         * StringWriter does not throw IOException, so the empty catch never loses output.
         */
        public String toString() {
            StringWriter writer = new StringWriter();
            try {
                save(writer);
            } catch (IOException x) {
            }
            return writer.toString();
        }
            
        /**
         * Returns null until getRevision has cached decoded content in this delta.
         */
        public byte[] getContent() {
            return content;
        }
        
        /**
         * Decoded content is cached in every delta whose index is a
         * multiple of this value.
         */
        private static final int SAVED_CONTENT_FREQUENCY = 20;
    }
}
