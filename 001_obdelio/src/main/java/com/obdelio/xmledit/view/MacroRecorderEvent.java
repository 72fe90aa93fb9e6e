package com.obdelio.xmledit.view;

import com.obdelio.xml.doc.DocumentEvent;

/**
    A DocumentEvent indicating that a MacroRecorder has just been attached 
    to a DocumentView or has just been detached from it.
 
    <p>The MacroRecorder is the source of this DocumentEvent.
 
    @see MacroRecorder
    */
    public final class MacroRecorderEvent extends DocumentEvent
    {
    private DocumentView docView;

    /**
     * Fields stay unset until initialize is called, which lets one event object be reused.
     */
    public MacroRecorderEvent()
    {
    }
 
	public MacroRecorderEvent(MacroRecorder recorder, DocumentView docView)
    {
		initialize(recorder, docView);
    }

    public void initialize(MacroRecorder recorder, DocumentView docView)
    {
		// The type is always DOCUMENT_EVENT, so listeners tell this event apart by its class.
		super.initialize(recorder, DocumentEvent.Type.DOCUMENT_EVENT);

		this.docView = docView;
    }
 
    /**
    Return the source MacroRecorder of this event.
    */
    public MacroRecorder getMacroRecorder()
    {
		return (MacroRecorder) source;
    }

	/**
    Return the DocumentView of this event.
    */
    public DocumentView getDocumentView()
    {
	return docView;
    }
}
