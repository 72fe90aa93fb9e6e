package com.obdelio.xmledit.view;

import com.obdelio.xmledit.control.Command;
import com.obdelio.xmledit.control.CommandEntry;
import com.obdelio.xmledit.edit.UndoManager;

import java.util.ArrayList;
import java.util.List;

/**
	An object which records a sequence of commands executed in a 
	DocumentView.
*/
public final class MacroRecorder
{
    /**
    The maximum number of commands which can be recorded. When this limit 
    is reached, recording is aborted.
    */
    public static final int SEQUENCE_MAX_LENGTH = 100;

    /**
    Name of the CommandEntry property containing the text copied by 
    a recorded Copy command.
    @see #getRecordedCommands
    @see Copy
    */
    public static final String COPIED_TEXT_PROP = "COPIED_TEXT";

    // --------------------------------------------------------------------------

    public static abstract interface Copy
    {
	public String getLastCopiedText();
    }

    public static abstract interface Paste
    {
	public String getPossiblyPastedText(String inputText);

	public String setPossiblyPastedText(String parameter, String text);
    }

    public static abstract interface InsertString {}

    // --------------------------------------------------------------------------

    /**
    The DocumentView to which this MacroRecorder is attached.
	*/
    public final DocumentView documentView;

    /**
    Commands recorded by this MacroRecorder. 
    Note: when entryList is null, the MacroRecorder is not recording anything.
    */
    private ArrayList<CommandEntry> entryList;

    /**
    State of the document when recording started, or -1 if unknown.
    */
    private int documentState;   			

	/**
    Creates a MacroRecorder and attaches it to the DocumentView. 
	*/
    public MacroRecorder(DocumentView docView)
    {
		this.documentView = docView;

	this.entryList = null;
	this.documentState = -1; 	    
	    
		// Recording starts only if the view accepts this recorder. Otherwise entryList stays null
		// and isRecording returns false.
		if (docView.setMacroRecorder(this)) {
	    this.entryList = new ArrayList<CommandEntry>();
	    UndoManager undoMgr = docView.getUndoManager();
	    if (undoMgr != null) {
			// Without an undo manager documentState stays -1, and documentWasModified then always
			// returns false.
			this.documentState = undoMgr.getDocumentState();
	    }

	    notifyListeners(docView);
	}
    }

    public boolean isRecording()
    {    	
	return (entryList != null);
    }

    /**
		Records the command executed by user. 
    	*/
	public void record(Command command, String addingText)
    {
	if (entryList == null) {
	    return; 
	}

	// Reaching the limit aborts the whole recording and discards every recorded entry.
	if (entryList.size() >= SEQUENCE_MAX_LENGTH) {
	    dispose(Msg.msg("MR.tooManyRecordedCommands", Integer.toString(SEQUENCE_MAX_LENGTH)));
	    return;
	}

	String clipboard = null;
	
	if (command instanceof InsertString) {
	    // Consecutive string insertions are merged into a single entry.
	    int indexOfLast = entryList.size() - 1; // could be -1
	    if (indexOfLast >= 0) {
		CommandEntry entry = entryList.get(indexOfLast);

		if (entry.command instanceof InsertString) {
		    entry = new CommandEntry(entry.command, 
					     entry.parameter + addingText, 
					     entry.description);
		    entryList.set(indexOfLast, entry);
		    return;
		}
	    }
	} else if (command instanceof Copy) {
	    // The copied text is saved under COPIED_TEXT_PROP for use when the macro is replayed.
	    clipboard = ((Copy) command).getLastCopiedText();
	}

	CommandEntry entry = new CommandEntry(command, addingText, null);
	if (clipboard != null) {
	    entry.putProperty(COPIED_TEXT_PROP, clipboard);
	}

	entryList.add(entry);
    }

    public List<CommandEntry> getRecordedCommands()
	{
		// Returns the live list, or null when not recording.
		return this.entryList;
    }

    /**
    @return true if the document was modified since recording started.
    */
    public boolean documentWasModified()
	{
		if (documentState < 0) {
	    return false;
	}

	UndoManager undoMgr = documentView.getUndoManager();
	return (undoMgr != null && 
		undoMgr.getDocumentState() != documentState);
    }

	/**
    Disposes of this macro recorder.
    @param msg The reason why recording is aborted, displayed in the 
    status line. If null, no message is displayed.
    */
    public void dispose(String msg)
    {
	// Later calls do nothing once the recorder is disposed.
	if (entryList != null) {
	    entryList = null;
	    documentState = -1;

	    if (msg != null) {
		documentView.showStatus(Msg.msg("MR.recordingAborted", msg));
	    }
	    // The recorder is detached before listeners are notified, so they see it already removed.
	    documentView.setMacroRecorder(null);
	    notifyListeners(documentView);
	}
    }

    private void notifyListeners(DocumentView docView)
    {
	MacroRecorderEvent event = new MacroRecorderEvent(this, docView);
	// Requires the view to have a non-null document.
	docView.getDocument().notifyDocumentListeners(event);
    }
}
