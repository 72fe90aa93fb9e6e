package com.obdelio.xmledit.view;

import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.edit.Mark;

/**
	An object which creates the Highlights of Marks for a DocumentView.
*/
public abstract class HighlightFactory
{
    protected DocumentView docView;
    protected Document doc;

    /**
     * The document stays null until setDocument is called, so subclasses must cope with a null
     * document.
     */
    protected HighlightFactory(DocumentView docView)
    {
	this.docView = docView;

	this.doc = null;
    }

    public DocumentView getDocumentView()
    {
	return docView;
    }

    public void setDocument(Document doc)
    {
	this.doc = doc;
    }

    public Document getDocument()
    {
	return doc;
    }

    /**
    Create a Highlight for a Mark.
    */
    public abstract Highlight createHighlight(Mark mark);
}
