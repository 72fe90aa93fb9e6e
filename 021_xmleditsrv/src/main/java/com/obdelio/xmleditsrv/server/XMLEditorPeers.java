package com.obdelio.xmleditsrv.server;

import com.obdelio.util.ObjectUtil;
import com.obdelio.util.ThrowableUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pool of XMLEditorPeer instances, at most capacity in active use. Each editor is created and
 * called only through its own single-thread executor via submit().get(), so its methods always run
 * on that thread. After a disconnect, an editor may be kept for pendingReleaseMaxMillis so that a
 * reconnect to the same document can reuse it.
 */
final class XMLEditorPeers
{
	private final static Logger logger = 
		LoggerFactory.getLogger(XMLEditorPeers.class);

	private final static int GRACE_TIME = 3; // seconds

	// Default maximum number of XML editors.
	public final static int DEFAULT_CAPACITY = 25;

	// Default maximum time to hold an effective release.
	public final static long DEFAULT_PENDING_RELEASE_MAX_MILLIS = 5*60*1000L;

	private final static class EditorEntry
	{
		public final XMLEditorPeer editor;

		// Identifies the edited document. Allows to recycle this editor if 
		// a Web browser reconnects to the edited document.  
		public String documentUID;
		
		// Time at which 'documentUID' was set to non-null value. Used to 
		// determine an "old reference" to an edited document and to
		// "finally" release the editor.  
		public long pendingReleaseTime;

		//

		public EditorEntry(XMLEditorPeer editor)
		{
			this.editor = editor;
			this.documentUID = null;
			// -1 while the editor is in active use, when documentUID is also null.
			this.pendingReleaseTime = -1;
		}

		public void markForPendingRelease(String documentUID)
		{
			this.documentUID = documentUID;
			this.pendingReleaseTime = (documentUID == null) ? -1 : 
				System.currentTimeMillis();
		}
	}

	private final static class Entry
	{
		// Thread executing methods of the editor.
		public final ExecutorService executor;

		// Set of XML editors executed in the above thread.
		public final ArrayList<EditorEntry> editorEntries;

		//

		public Entry(ExecutorService executor, XMLEditorPeer editor)
		{
			this.executor = executor;
			this.editorEntries = new ArrayList<EditorEntry>();
			add(editor);
		}

		public void add(XMLEditorPeer editor)
		{
			editorEntries.add(new EditorEntry(editor));
		}

		public void dispose()
		{
			// Waits up to GRACE_TIME seconds for running tasks, then interrupts them. An interrupt
			// during the wait is ignored.
			executor.shutdown();

			try {
				executor.awaitTermination(GRACE_TIME, TimeUnit.SECONDS);
			} catch (InterruptedException ie) {}

			if (!executor.isTerminated()) {
				logger.warn("Forcing " + ObjectUtil.instanceString(executor) +
					" termination after " + GRACE_TIME + " seconds.");

				executor.shutdownNow();
			}
		}
	}

	private final XXEServer server;
	private final ArrayList<Entry> entries;
	private int peerCounter;
	private int capacity;
	private long pendingReleaseMaxMillis; 

	//

	public XMLEditorPeers(XXEServer server)
	{
		this(server, DEFAULT_CAPACITY, DEFAULT_PENDING_RELEASE_MAX_MILLIS);
	}

	public XMLEditorPeers(XXEServer server, int capacity, 
		long pendingReleaseMaxMillis)
	{
		this.server = server;
		this.entries = new ArrayList<Entry>();
		this.peerCounter = 0;

		setCapacity(capacity);
		setPendingReleaseMaxMillis(pendingReleaseMaxMillis);
	}

	public synchronized void setCapacity(int capacity)
	{
		// At least one editor is always allowed.
		if (capacity < 1) {
			capacity = 1;
		}

		this.capacity = capacity;
	}

	public synchronized int getCapacity()
	{
		return this.capacity;
	}

	public synchronized void setPendingReleaseMaxMillis(long millis)
	{
		// Zero makes release dispose an editor at once instead of keeping it.
		if (millis < 0) {
			millis = 0;
		}

		this.pendingReleaseMaxMillis = millis;
	}

	public synchronized long getPendingReleaseMaxMillis()
	{
		return this.pendingReleaseMaxMillis;
	}

	public synchronized void get(XXEWebSocket socket, RunEditor run) 
		throws RuntimeException
	{
		// run is cleared first, so after an exception it holds no editor.
		run.reset();

		// Release XMLEditorPeer's which are no longer used (i.e., their 
		// effective release is "definitively" over). Also, get the number
		// of XMLEditorPeer's actually used (to edit some documents). Must
		// know latter number to be sure not to exceed 'capacity'.
		
		int nused = processPendingReleases();
		// Editors pending release do not count toward capacity.
		if (nused >= this.capacity) {
			throw new RuntimeException("Reached maximum capacity of " + 
			                           Integer.toString(this.capacity) + 
			                           " XML editors."); 
		}

		//

		ExecutorService executor = Executors.newSingleThreadExecutor();

		int counter;

		// Once peerCounter reaches Integer.MAX_VALUE, every new editor gets 0.
		if (peerCounter == Integer.MAX_VALUE) {
			counter = 0;
		} else {
			counter = peerCounter++;
		}

		XMLEditorPeer editor = newXMLEditorPeer(executor, server, counter);
		if (editor != null) { 
			// Only an editor whose socket was attached gets registered. Any other result ends in
			// the exception below.
			if (setWebSocket(executor, editor, socket) == Boolean.TRUE) {
				entries.add(new Entry(executor, editor));
				run.executor = executor;
				run.editor = editor;
				return;
			}
		}

		throw new RuntimeException("INTERNAL ERROR: cannot create or " +
			"initialize XML Editor.");
	}
	
	/**
	 * Disposes editors whose pending release has lasted at least pendingReleaseMaxMillis, and
	 * returns the count of editors in active use. Example: with the default 300000 ms, an editor
	 * marked at t is disposed by the first call at or after t + 300000. Expiry happens only here,
	 * during get and recover.
	 */
	private int processPendingReleases()
	{
		int count = 0;

		long now = System.currentTimeMillis();

		Iterator<Entry> entryIterator = entries.iterator();
		while (entryIterator.hasNext()) {
			Entry entry = entryIterator.next();

			Iterator<EditorEntry> editorIterator = entry.editorEntries.iterator();
			while (editorIterator.hasNext()) {
				EditorEntry editorEntry = editorIterator.next();

				if (editorEntry.documentUID == null) {
					++count;
				} else {
					if (now - editorEntry.pendingReleaseTime >= 
					    pendingReleaseMaxMillis) {

						logger.debug("Finally releasing " + 
							ObjectUtil.instanceString(editorEntry.editor) +
							" used to edit document '" + 
							editorEntry.documentUID + "'");

						editorIterator.remove();
						editorEntry.editor.dispose();

						// The executor is shut down together with its last editor.
						if (entry.editorEntries.size() == 0) {
							entryIterator.remove();
							entry.dispose();
						}
					}
				}
			}
		}

		return count;
	}

    private static XMLEditorPeer newXMLEditorPeer(ExecutorService executor, 
    	XXEServer server, int counter)
    {
	    XMLEditorPeer editor = null;

		try {
			editor = executor.submit(new Callable<XMLEditorPeer>() {
	    	    public XMLEditorPeer call() {
	    	    	return new XMLEditorPeer(server, counter);
	    	    }
	    	}).get();
		} catch (Exception e) {
			// Should not happen.
			logger.error("new XMLEditorPeer() has failed: " + ThrowableUtil.reason(e));
		}

		return editor;
    }

	/**
	 * An editor not in the pool is ignored. If its document UID cannot be read, it is disposed at
	 * once.
	 */
	public synchronized void release(XMLEditorPeer editor)
	{
		Iterator<Entry> entryIterator = entries.iterator();
		while (entryIterator.hasNext()) {
			Entry entry = entryIterator.next();

			Iterator<EditorEntry> editorIterator = entry.editorEntries.iterator();
			while (editorIterator.hasNext()) {
				EditorEntry editorEntry = editorIterator.next();

				if (editor == editorEntry.editor) {
					String documentUID;

					if (pendingReleaseMaxMillis > 0 &&
					    (documentUID = getDocumentUID(entry.executor, editor)) != null) {
						// Keep this XMLEditorPeer to recover in case of a 
						// disconnect followed later by a reconnect.

						setWebSocket(entry.executor, editor, null);
						editorEntry.markForPendingRelease(documentUID);

						logger.debug("Pending release of " + 
							ObjectUtil.instanceString(editorEntry.editor) +
							" used to edit document '" + documentUID + "'");
					} else {
						editorIterator.remove();
						editorEntry.editor.dispose();

						if (entry.editorEntries.size() == 0) {
							entryIterator.remove();
							entry.dispose();
						}
					}

					return;
				}
			}
		}
	}

    /**
     * Returns null on failure, which release treats like a document without a UID.
     */
    private static String getDocumentUID(ExecutorService executor, final XMLEditorPeer editor)
    {
	    String uid = null;

		try {
			uid = executor.submit(new Callable<String>() {
	    	    public String call() {
	    	    	return editor.getDocumentUID();
	    	    }
	    	}).get();
		} catch (Exception e) {
			// Should not happen.
			logger.error(ObjectUtil.instanceString(editor) + 
				".getDocumentUID() has failed: " + ThrowableUtil.reason(e));
		}

		return uid;
    }

    /**
     * Returns Boolean.FALSE if the call on the editor's thread throws.
     */
    private static Boolean setWebSocket(ExecutorService executor, 
    	final XMLEditorPeer editor, final XXEWebSocket socket)
    {
		Boolean success = Boolean.FALSE;

		try {
			success = executor.submit(new Callable<Boolean>() {
	    	    public Boolean call() {
	    	    	editor.setWebSocket(socket);
	    	    	return Boolean.TRUE;
	    	    }
	    	}).get();
		} catch (Exception e) {
			// Should not happen.
			logger.error(ObjectUtil.instanceString(editor) + 
				".setWebSocket() has failed: " + ThrowableUtil.reason(e));
		}

		return success;
    }

	public synchronized boolean recover(XXEWebSocket socket, 
		String documentUID, RunEditor run)
		throws RuntimeException
	{
		// If an XMLEditorPeer used to edit document 'documentUID' is found,
		// connect it to 'socket' and return true. In case of success, 
		// "pending release" is cancelled for this XMLEditorPeer. Once found,
		// any XMLEditorPeer previously used by 'run' is released first. 
		// If not found, return false.

		processPendingReleases();

		//

		Entry foundEntry = null;
		EditorEntry foundEditorEntry = null;

		// Expired editors were disposed just above, so they cannot be recovered. The first editor
		// with a matching UID wins.
		search:
		for (Entry entry : entries) {
			for (EditorEntry editorEntry : entry.editorEntries) {
				if (editorEntry.documentUID != null &&
				    editorEntry.documentUID.equals(documentUID)) {
					foundEntry = entry;
					foundEditorEntry = editorEntry;
					break search;
				}
			}
		}

		if (foundEditorEntry == null) {
			logger.debug("cannot recover document UID='" + documentUID +
				"': not found");

			return false;
		} 

		//

		if (run.editor != null) {
			release(run.editor);
			run.reset();
		}

		//

		int error = 0;

		if (setWebSocket(foundEntry.executor, foundEditorEntry.editor,
			socket) == Boolean.TRUE) {

			// Clearing the UID cancels the pending release, so the editor counts toward capacity
			// again. Capacity is not checked here.
			foundEditorEntry.markForPendingRelease(null);

			run.executor = foundEntry.executor;
			run.editor = foundEditorEntry.editor;
			return true;
		}

		throw new RuntimeException("INTERNAL ERROR: cannot initialize " +
			"XML Editor recovered for document '" + documentUID + "'.");
	}
}
