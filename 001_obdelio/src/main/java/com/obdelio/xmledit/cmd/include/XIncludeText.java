/*
 * Inserts an xi:include element with parse="text" at the caret inside a text node and expands it
 * at once. prepare requires an XIncludeScheme among the document's schemes, a caret without a
 * range selection, an editable text node in an editable parent that has a base URL, and a valid
 * URL when a parameter is given. doExecute asks for a file when no URL was given. It then splits
 * the text node around the caret with the new element between the pieces, and runs an XIncluder
 * limited to the XInclude scheme over the parent. Everything happens inside one document edit and
 * mark bracket, ending with the parent selected.
 */
package com.obdelio.xmledit.cmd.include;

import com.obdelio.guiutil.ChooseURL;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.load.XIncluder;
import com.obdelio.xml.load.XInclusionScheme;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.xinclude.XIncludeScheme;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;
import java.net.URL;
import java.util.ArrayList;

/**
 * Command: Insert XInclude + include text.
 */
public final class XIncludeText extends CommandBase
{
    
    /*------------------------------------------------------------
     *
     * Public constructor.
     *
     ------------------------------------------------------------*/
    
    public XIncludeText() 
    {
       super(false, true);
    }
    
    
    /*------------------------------------------------------------
     *
     * From the ObdeLio XML Editor.
     *
     ------------------------------------------------------------*/

    public boolean prepare(DocumentView view,
			   String param, int x, int y)
    {
	Document doc = view.getDocument();
	if (doc == null) {
	    return false;
	}
	    
	if (xIncludeScheme(doc) == null) {
	    return false;
	}

	MarkManager markManager = view.getMarkManager();
	if (markManager == null) {
	    return false;
	}

	TextLocation dot = markManager.getDot();
	if (dot == null) {
	    return false;
	}
	
	TextLocation mark = markManager.getMark();
	// A mark at the same node and offset as the caret counts as no selection; any real range
	// disables the command.
	if (mark != null && (mark.getTextNode() != dot.getTextNode() ||
			     mark.getOffset() != dot.getOffset())) {
	    return false;
	}

	TextNode textNode = dot.getTextNode();
	// Only TEXT-type nodes are accepted, which doExecute relies on when it casts the caret's node
	// to Text.
	if (textNode.getType() != Node.Type.TEXT ||
	    !textNode.isEditable()) {
	    return false;
	}

	Element parentElem = textNode.getParentElement();
	if (parentElem == null || 
	    !parentElem.isEditable()) {
	    return false;
	}

	// The parent's base URL is needed in doExecute to compute the relative href.
	if (parentElem.getBaseURL() == null) {
	    return false;
	}	    

	this.includedURL = null;
	// A non-blank parameter must convert through URLUtil.urlOrFile, or the command is disabled. A
	// null or blank parameter leaves includedURL null, so doExecute asks the user.
	if (param != null) {
	    param = param.trim();
	    if (param.length() > 0) {
		this.includedURL = URLUtil.urlOrFile(param);
		    
		if (this.includedURL == null) {
		    return false;
		}
	    }
	}

	return true;
    }

    /**
     * Returns the first XIncludeScheme among the document's schemes, or null when there are no
     * schemes or none matches.
     */
    private static final XIncludeScheme xIncludeScheme(Document doc)
    {
	XInclusionScheme[] xinclSchemes = (XInclusionScheme[])
	    doc.getProperty(Constants.XINCLUSION_SCHEMES_PROPERTY);
	if (xinclSchemes == null) {
	    return null;
	}
		
	for (int i = 0; i < xinclSchemes.length; ++i) {
	    if (xinclSchemes[i] instanceof XIncludeScheme) {
		return (XIncludeScheme) xinclSchemes[i];
	    }
	}
	    
	return null;
    }
    

    public CommandResult doExecute(DocumentView view,
				   String param, int x, int y)
    {
	Document doc = view.getDocument();

	// Without a dialog parent the command is STOPPED; cancelling the chooser gives FAILED.
	if (this.includedURL == null) {
	    // Ask user for the URL of the file to include.
	    
	    Component comp = view.getDialogParent();
	    if (comp == null) {
		return CommandResult.STOPPED;
	    }
	    
	    // The chooser starts at the last URL chosen through this command instance, or else at the
	    // document's source URL.
	    URL baseURL = (this.lastSelectedURL != null ? 
			   this.lastSelectedURL : doc.getSourceURL());
	    
	    this.includedURL = ChooseURL.chooseOpenFileURL(comp, baseURL, null);
	    if (this.includedURL == null) {
		return CommandResult.FAILED;
	    }
	    
	    this.lastSelectedURL = this.includedURL;
	}

	XIncluder xincluder = new XIncluder(new XInclusionScheme[] { 
		xIncludeScheme(doc)
	    });

	MarkManager markManager = view.getMarkManager();
	TextLocation dot = markManager.getDot();

	// Split text node.

	Text textNode = (Text) dot.getTextNode();
	int offset = dot.getOffset();
	String text = textNode.getText();
	int len = textNode.getTextLength();
	
	Element parentElem = textNode.getParentElement();
	URL baseURL = parentElem.getBaseURL();

	String href; 
	// Including the parent's own base URL yields an empty href; any other URL becomes a raw path
	// relative to that base.
	if (includedURL.equals(baseURL)) {
	    href = "";
	} else {
	    href = URLUtil.getRawRelativePath(includedURL, baseURL);
	}

	Element xiElem = new Element(Name.XI_INCLUDE);
	xiElem.putAttribute(Name.get("href"), href);
	xiElem.putAttribute(Name.get("parse"), "text");

	Node[] newNodes;

	// Offset 0 gives [xi, text] and offset len gives [text, xi]. Otherwise, for "abcdef" at offset
	// 2, it gives "ab", xi, "cdef".
	if (offset == 0) {
	    newNodes = new Node[2];
	    newNodes[0] = xiElem;
	    newNodes[1] = new Text(text);
	} else if (offset == len) {
	    newNodes = new Node[2];
	    newNodes[0] = new Text(text);
	    newNodes[1] = xiElem;
	} else {
	    newNodes = new Node[3];
	    newNodes[0] = new Text(text.substring(0, offset));
	    newNodes[1] = xiElem;
	    newNodes[2] = new Text(text.substring(offset));
	}

	markManager.beginMark();	   
	doc.beginEdit();

	// Split textNode between [offset-1, offset].

	Node targetNode = textNode.getNextSibling();
	// The old node is removed and each new node is inserted before its former next sibling, so the
	// pieces keep their array order.
	parentElem.removeChild(textNode);

	for (int i = 0; i < newNodes.length; ++i) {
	    parentElem.insertChild(targetNode, newNodes[i]);
	}

	ArrayList errors = new ArrayList();
	ArrayList warnings = new ArrayList();
	
	// Processing the parent element expands the new xi:include; no trace or doc2elem lists are
	// used, and the returned flag is ignored.
	xincluder.process(parentElem, null, null, errors, warnings);

	doc.endEdit();

	view.describeUndo(Msg.msg("XIT.xIncludeText"));

	markManager.remove("MARK");

	markManager.remove("SELECTED2");
	// The parent element becomes the selection, since the split text pieces and the inclusion all
	// sit inside it.
	markManager.set("SELECTED", parentElem);
		
	view.moveDotInto(parentElem);

	markManager.endMark();

	// Display warnings and errors, if any.

	CommandResult res = CommandResult.DONE;
	
	if (errors.size() > 0 || warnings.size() > 0) {
	    Component comp = view.getDialogParent(); 
	    if (comp == null) {
		res = CommandResult.done(LoadDoc.toHTML(errors, warnings));
	    } else {		
		LoadDoc.showErrors(comp, null, errors, warnings); 
	    }
	}

	return res;
    }


    /*------------------------------------------------------------
     *
     * Private instance fields.
     *
     ------------------------------------------------------------*/

    private URL includedURL;
    /**
     * Kept across runs so the file chooser reopens where the last file was chosen.
     */
    private URL lastSelectedURL;
}
