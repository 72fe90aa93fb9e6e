package com.obdelio.xmledit.cmd.help;

import com.obdelio.util.Preferences;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Show content model of the current element in a frame or return it as a
 * result string depending whether the view has a dialog parent or not.
 *
 */
public final class ShowContentModel extends CommandBase {
    public ShowContentModel() {
	super(false, true);
    }
    
    public void setPreferences(Preferences preferences) {
    	this.preferences = preferences;
    }
    
    public Preferences getPreferences() {
	return preferences;
    }
    
    public boolean prepare(DocumentView view, String command, 
	int x, int y) {
	return canShowContentModel(view);
    }
    
    /**
     * Also used to enable the command. It needs a document whose DOCUMENT_TYPE_PROPERTY passes
     * isActualDocumentType.
     */
    public static boolean canShowContentModel(DocumentView view) {
	Document doc = view.getDocument();
	if (doc == null) {
	    return false;
	}
	
	DocumentType docType = (DocumentType)
	    doc.getProperty(Constants.DOCUMENT_TYPE_PROPERTY);
	
	return DocumentTypeUtil.isActualDocumentType(docType);
    }
    
    public CommandResult doExecute(DocumentView view, String command, 
	int x, int y) {
	// This falls back to the root element, so it fails only when there is neither a selection nor
	// a document.
	Element target = getTargetElement(view);
	if (target == null) {
	    return CommandResult.FAILED;
	}
	
	if (view.getDialogParent() != null) {
	    // We have a parent window: show content model in a frame.
	    
	    if (frameHandle[0] == null) {
		// The frame is created once and reused by later calls. It keeps the preferences given
		// here, so a later setPreferences does not reach an existing frame.
		frameHandle[0] = new ShowContentModelFrame(preferences);
	    }
	    
	    frameHandle[0].showContentModel(target);
	    frameHandle[0].ensureIsShowing();
	    
	    return CommandResult.DONE;
	} else {
	    // No parent window: return the page as a '\ueeee'-separated
	    // string (title, HTML, anchor, canGoBack, canGoForward).
	    String[] result = null;
	    ShowContentModelState state = 
		ShowContentModelState.getState(target.getDocument());
	    
	    // With no state for the document, every command below leaves result null and gives FAILED.
	    if (state != null) {
		if (command == null) { 
		    result = state.goTo(target);
		} else if ("back".equals(command)) {
		    result = state.goBack();
		} else if ("forward".equals(command)) {
		    result = state.goForward();
		} else if ("index".equals(command)) {
		    result = state.goToIndex();
		} else if (command.startsWith("go")) {
		    // "go" followed by a path, trimmed, e.g. "go  foo " gives "foo". A bare "go" fails.
		    String path = command.substring(2).trim();
		    if (path.length() > 0) {
			result = state.goTo(path);
		    }
		}
	    }
	    
	    if (result == null) {
		return CommandResult.FAILED;
	    } else {
		StringBuilder sb = new StringBuilder();
		sb.append('\ueeee');
		if (result[0] != null) {
		    sb.append(result[0]);
		}
		
		sb.append('\ueeee');
		if (result[1] != null) {
		    sb.append(result[1]);
		}
		
		sb.append('\ueeee');
		if (result[2] != null) {
		    sb.append(result[2]);
		}
		
		sb.append('\ueeee');
		sb.append(state.canGoBack() ? "1" : "0");
		
		sb.append('\ueeee');
		sb.append(state.canGoForward() ? "1" : "0");
		
		return CommandResult.stopped(sb.toString());
	    }
	}
    }
    
    public static Element getTargetElement(DocumentView view) {
	Element target = view.getSelectedElement(true);
	if (target == null) {
	    // If no selection, use document root element.
	    Document doc = view.getDocument();
	    if (doc != null) {
		target = doc.getRootElement();
	    }
	}
	
	return target;
    }
    
    public ShowContentModelFrame[] getFrameHandle() {
	return frameHandle;
    }
    
    /**
     * getFrameHandle returns this same array, so callers see the frame once it is created.
     */
    protected ShowContentModelFrame[] frameHandle = new ShowContentModelFrame[1];
    // Handle to prevent the user from popping several of these frames.
    
    protected Preferences preferences;
}
