/*
 * Updates the XInclusions of a document that has a source URL and inclusion schemes. doExecute
 * traverses the inclusions with this object as handler. Each XInclusion that markInclusion accepts
 * is flagged for update and counted in markCount, with beginMarkInclusions and endMarkInclusions
 * called around the traversal. When at least one is flagged, XIncluder.update runs on the document
 * followed by any documents from getPreloadedDocuments, then errors, warnings and a status line
 * are shown. By default every XInclusion is marked and nothing is preloaded; subclasses override
 * the hooks.
 */
package com.obdelio.xmledit.cmd.include;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Inclusion;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.load.InclusionTraversal;
import com.obdelio.xml.load.XIncluder;
import com.obdelio.xml.load.XInclusion;
import com.obdelio.xml.load.XInclusionScheme;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;
import java.net.URL;
import java.util.ArrayList;

/**
 * Updates the inclusions of a document.
 * Subclasses may restrict which inclusions are updated.
 */
public class UpdateInclusions
extends CommandBase
implements InclusionTraversal.Handler
{
    /*------------------------------------------------------------
     *
     * Public constructor.
     *
     ------------------------------------------------------------*/
    
    public UpdateInclusions() 
    {
	super(false, true);
    }


    /*------------------------------------------------------------
     *
     * Implementing abstract methods of CommandBase.
     *
     ------------------------------------------------------------*/

    public boolean prepare(DocumentView view, 
			   String param, int x, int y)
    {
	Document doc = view.getDocument();
	// Without a source URL, or without inclusion schemes, the command is disabled.
	if (doc == null || doc.getSourceURL() == null) {
	    return false;
	}
	
	return doc.getProperty(Constants.XINCLUSION_SCHEMES_PROPERTY) != null;
    }
    

    public CommandResult doExecute(DocumentView view, 
				   String param, int x, int y)
    {
	Document doc = view.getDocument();
	URL docURL = doc.getSourceURL();
		
	// Traverse the document and mark all inclusions which need
	// to be updated.
	
	markCount = 0;
	// markCount is reset before the hooks run, so a subclass hook sees a zero count at the start.
	beginMarkInclusions(doc);
	InclusionTraversal.traverse(doc, this);
	endMarkInclusions();

	// With no marked inclusion, only a status line is shown and XIncluder is never created.
	if (markCount == 0) {
	    view.showStatus(Msg.msg("UP.foundNoInclusions", 
				    URLUtil.toShortLabel(docURL, 40)));
	    return CommandResult.DONE;
	}

	// Update the document and all marked inclusions.
	
	XInclusionScheme[] xinclSchemes = (XInclusionScheme[])
	    doc.getProperty(Constants.XINCLUSION_SCHEMES_PROPERTY);

	XIncluder xincluder = new XIncluder(xinclSchemes);

	ArrayList errors = new ArrayList();
	ArrayList warnings = new ArrayList();
	
	Document[] docs = { doc };
	// Preloaded documents are inserted at index 1, after the edited document: {doc} plus {p1, p2}
	// gives {doc, p1, p2}. Null or empty leaves only doc.
	Document[] preloadedDocs = getPreloadedDocuments(doc);
	if (preloadedDocs != null && preloadedDocs.length > 0) {
	    docs =
		ArrayUtil.insert(docs, 1, preloadedDocs);
	}
	
	// The flag returned by update chooses the status message below; errors and warnings are
	// reported either way.
	boolean done = xincluder.update(docs, null, errors, warnings);

	// Display warnings and errors, if any.

	CommandResult res = CommandResult.DONE;
		
	// Without a dialog parent, the messages go into the DONE result as HTML; otherwise they are
	// shown in a dialog.
	if (errors.size() > 0 || warnings.size() > 0) {
	    Component comp = view.getDialogParent(); 
	    if (comp == null) {
		res = CommandResult.done(LoadDoc.toHTML(errors, warnings));
	    } else {
		LoadDoc.showErrors(comp, null, errors, warnings); 
	    }
	}
	
	// Display a status message.

	if (done) {
	    view.showStatus(Msg.msg("UP.inclusionsUpdated", 
				    URLUtil.toShortLabel(docURL, 40)));
	} else {
	    view.showStatus(Msg.msg("UP.inclusionsNotUpdated", 
				    URLUtil.toShortLabel(docURL, 40)));
	}

	return res;
    }


    /*------------------------------------------------------------
     *
     * Protected methods.
     *
     ------------------------------------------------------------*/
    
    protected void beginMarkInclusions(Document doc)
    {
    }

    /**
     * Hook deciding, per XInclusion, whether it is flagged for update; the default accepts every
     * one.
     */
    protected boolean markInclusion(XInclusion incl, 
				    Node startNode, 
				    Node endNode)
    {
	return true;
    }
    
    protected void endMarkInclusions()
    {
    }
    
    /**
     * Hook supplying extra documents for XIncluder.update; null or an empty array adds none.
     */
    protected Document[] getPreloadedDocuments(Document doc)
    {
	return null;
    }
    

    /*------------------------------------------------------------
     *
     * Implementing InclusionTraversal.Handler.
     *
     ------------------------------------------------------------*/

    public Object processInclusion(Inclusion incl, Node startNode, Node endNode)
    {
	// Inclusions of other kinds are neither marked nor counted. Null is returned in every case so
	// the traversal visits all inclusions.
	if (incl instanceof XInclusion) {
	    XInclusion xincl = (XInclusion) incl;
	    if (markInclusion(xincl, startNode, endNode)) {
		xincl.setMarkedForUpdate(true);
		++markCount;
	    }
	}

	return null;
    }

    
    /*------------------------------------------------------------
     *
     * Protected instance fields.
     *
     ------------------------------------------------------------*/

    protected int markCount;
}
