/*
 * Reinstates inclusion directives and runs them again through an XIncluder built from the
 * document's inclusion schemes. prepare picks the target: the whole document for "[all]", or else
 * the selected element or processing instruction (with "[implicitElement]", the parent of a
 * selected text node), but only when some scheme detects a directive in it. It stores that target
 * in processed and the schemes in xinclSchemes, and doExecute relies on both, so it must follow a
 * successful prepare. For a whole document, doExecute first checks that a directive exists and
 * that none sits inside a read-only element, then processes the target, selects the reinstated
 * nodes and reports errors and warnings.
 */
package com.obdelio.xmledit.cmd.include;

import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.InclusionException;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xml.load.XIncluder;
import com.obdelio.xml.load.XInclusionScheme;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;
import java.util.ArrayList;

/**
 * Command: Reinclude selection.
 */
public final class Reinclude extends CommandBase
{
    
    /*------------------------------------------------------------
     *
     * Public constructor.
     *
     ------------------------------------------------------------*/
    
    public Reinclude() 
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
	// Some preparatory work.
	
	processed = null;
	// Both fields are cleared first, so a prepare that fails leaves no stale target or schemes for
	// doExecute.
	xinclSchemes = null;
	
	Document doc = view.getDocument();
	if (doc == null) {
	    return false;
	}

	// Without schemes attached to the document, no directive can be detected or processed, so the
	// command is disabled.
	xinclSchemes = (XInclusionScheme[])
	    doc.getProperty(Constants.XINCLUSION_SCHEMES_PROPERTY);
	if (xinclSchemes == null) {
	    return false;
	}
	 
	// For "[all]" only editability is checked here; whether the document holds any directive at
	// all is left to doExecute.
	if ("[all]".equals(param)) {
	    // Called through "Reinclude all".
		
	    if (!doc.isEditable()) { 
		return false;
	    }
		
	    processed = doc; 
	    return true;
	}

	
	// "[implicitElement]" is passed to getSelectedNode and also lets a selected text node stand
	// for its parent element below.
	boolean implicitElement =
	    ("[implicitElement]".equals(param));

	Node node = view.getSelectedNode(implicitElement);
	if (node == null) {
	    return false;
	}
	
	// Only elements and processing instructions are tried as directives. Text is accepted only in
	// implicit mode, where it is replaced by its parent element; every other node type disables
	// the command.
	switch (node.getType()) {
	case PROCESSING_INSTRUCTION: 
	case ELEMENT: 
	    break;
	    
	case TEXT: 
	    if (implicitElement) {
		node = node.getParentElement();
		if (node == null) {
		    return false;
		}
	    } else {
		return false;
	    }
	    break;
	    
	default:
	    return false;
	}
	
	// A PI or an element is selected.
	
	Element parentElem = node.getParentElement();
	// A node without a parent element (the root element) or inside a non-editable parent is
	// rejected.
	if (parentElem == null || 
	    !parentElem.isEditable()) {
	    return false;
	}
	
	// A node that carries an Inclusion is rejected, so only nodes outside any inclusion are tried.
	if (node.getInclusion() != null) {
	    // The element is already included.
	    return false;
	}
	
	// See if an XInclusionScheme can handle the element.
	    
	boolean detected = false;

	// Slot 0 holds the directive and slot 1 the node it is mapped to; for a selected node both are
	// the node itself.
	directive[1] = node;
	directive[0] = node;
	
	// Elements are tested as element-mapped directives and processing instructions as not mapped
	// to an element.
	boolean mappedToElement = 
	    (node.getType() == Node.Type.ELEMENT); 

        // The first scheme that reports a detection wins. An InclusionException counts as no
        // detection, so the remaining schemes are still tried.
        for (int i = 0; i < xinclSchemes.length; ++i) {
	    try {
		detected = xinclSchemes[i].detectXInclusion(directive, 
							    mappedToElement,
							    null);
	    } catch (InclusionException e) {
		// The element is ill-formed wrt a specific XML/XML
		// fragment inclusion standard.
		detected = false;
	    }
	    
	    if (detected) {
		break;
	    }
	}
	
	// The shared array is emptied so it holds no document nodes between runs.
	directive[1] = null;
	directive[0] = null;
		
	// For an element directive the element itself is processed. For a PI directive its parent
	// element is processed instead, which keeps processed an element or a document.
	if (detected) {
	    if (mappedToElement) {
		processed = (Element) node;
	    } else {
		processed = parentElem;
	    }
	} else {
	    return false;
	}	    

	return true;
    }
    
    
    /**
     * Runs only after prepare returned true, because it reads processed and xinclSchemes as
     * prepare left them.
     */
    public CommandResult doExecute(DocumentView view,
				   String param, int x, int y)
    {
	// First, make sure that the directive(s) to reinclude can
	// easily be located.
	
	if (processed.getType() == Node.Type.DOCUMENT) {	    
	    // Only a whole-document target gets these checks; a single selected directive was already
	    // validated in prepare.
	    Element root = ((Document) processed).getRootElement();

	    // A document without any directive finishes as DONE before any mark or undo step is
	    // opened.
	    if (!containsDirective(root)) {
		return CommandResult.DONE;
	    }
	 
	    // checkDocument fails when a directive is found inside a read-only element.
	    if (!checkDocument(root)) {
		// Some directive is probably located inside a
		// read-only element i.e. cannot be reinstated.
		return CommandResult.FAILED;
	    }
	}	

	// Now, let's reinstate the directive(s) to reinclude.

	XIncluder xincluder = new XIncluder(xinclSchemes);

	// The XIncluder now holds the schemes, so the field is cleared; the next prepare reloads it.
	xinclSchemes = null; 

	MarkManager markManager = view.getMarkManager();
	// beginMark is paired with endMark below, which runs whether or not processing succeeded.
	markManager.beginMark();
	
	ArrayList traceMessages = new ArrayList();
	ArrayList warnings = new ArrayList();
	ArrayList errors = new ArrayList();
	
	// process fills the trace, error and warning lists; the doc2elem argument is not used here.
	boolean done = xincluder.process(processed, traceMessages, 
					 null, // doc2elem
					 errors, warnings); 
	processed = null;
	
	if (done) {
	    view.describeUndo(Msg.msg("RI.reinclude"));

	    Node[] reinstNodes = null;
	    // The second trace entry, when present, is read as the array of reinstated nodes; with
	    // fewer than two entries the selection is left alone.
	    if (traceMessages.size() >= 2) {
		reinstNodes = (Node[]) traceMessages.get(1);
	    }
	    
	    if (reinstNodes != null) { 
		markManager.remove("MARK");
		
		// Several nodes are selected as a range: for 3 nodes SELECTED is nodes[0] and SELECTED2 is
		// nodes[2]. A single node clears SELECTED2.
		if (reinstNodes.length > 1) {
		    markManager.set("SELECTED2", 
				    reinstNodes[reinstNodes.length-1]);
		} else {
		    markManager.remove("SELECTED2");
		}
		
		markManager.set("SELECTED", reinstNodes[0]);
		
		view.moveDotInto(reinstNodes[0]);
	    }
	}

	markManager.endMark();

	// Display warnings and errors, if any.

	CommandResult res = CommandResult.DONE; 
		
	// Without a dialog parent, the messages are returned as HTML inside the DONE result; otherwise
	// they are shown in a dialog and the plain DONE is returned.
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
     * Class DirectiveFinder.
     *
     ------------------------------------------------------------*/

    /**
     * DirectiveFinder is a non-public class invisible to
     * the users of this command.
     */
    private static class DirectiveFinder
    {
	/*------------------------------------------------------------
	 *
	 * Public constructor.
	 *
	 ------------------------------------------------------------*/

	public DirectiveFinder(XInclusionScheme[] xinclSchemes)
	{
	    // Each finder gets its own two-slot directive array, so searches do not share state with
	    // the command's array.
	    this.xinclSchemes = xinclSchemes;
	    directive = new Node[2];
	}
    
    
	/*------------------------------------------------------------
	 *
	 * Searching directives.
	 *
	 ------------------------------------------------------------*/

	protected Object findInclusion(Element elem)
	{
	    // Depth-first search. The element is first tested as an element-mapped directive, then its
	    // element and processing-instruction children are searched recursively, and the first
	    // directive node found is returned; null means none.
	    directive[1] = elem; // mappedTo
	    directive[0] = elem; // directive

	    for (int i = 0; i < xinclSchemes.length; ++i) {
		XInclusionScheme scheme = xinclSchemes[i];
		boolean detected = false;
	    
		try {
		    detected = 
			scheme.detectXInclusion(directive, true, null);
		} catch (InclusionException e) {
		    detected = false;
		}

		if (detected) {
		    return elem;
		}
	    }

	    // Text and comment children are skipped; only elements and PIs can hold directives.
	    for (Node child = elem.getFirstChild(); 
		 child != null; 
		 child = child.getNextSibling()) {
		switch (child.getType()) {
		case ELEMENT: 
		{
		    Object stopAt = 
			findInclusion((Element) child);
			
		    if (stopAt != null) {
			// Return the Node where we must stop.
			return stopAt;
		    }
		}
		break;

		case PROCESSING_INSTRUCTION:
		{
		    Object stopAt = 
			findInclusion((ProcessingInstruction) child);
		    if (stopAt != null) {
			// Return the Node where we must stop.
			return stopAt;
		    }
		}
		break;

		default:
		    break;
		}
	    }

	    return null;
	}
    
	/**
	 * A PI is tested with mappedToElement false and is returned as soon as one scheme detects it.
	 */
	protected Object findInclusion(ProcessingInstruction pi)
	{
	    directive[1] = pi; // mappedTo
	    directive[0] = pi; // directive
	    
	    for (int i = 0; i < xinclSchemes.length; ++i) {
		XInclusionScheme scheme = xinclSchemes[i];
		boolean detected = false;
	    
		try {
		    detected = 
			scheme.detectXInclusion(directive, false, null);
		} catch (InclusionException e) {
		    detected = false;
		}

		if (detected) {
		    return pi;
		}
	    }
	    
	    return null;
	}
	
	
	/*------------------------------------------------------------
	 *
	 * Protected fields.
	 *
	 ------------------------------------------------------------*/
	
	protected final XInclusionScheme[] xinclSchemes;
	protected Node[] directive;
    }

    private boolean containsDirective(Element root)
    {
	// Runs a fresh DirectiveFinder over the whole root subtree; true as soon as one directive is
	// found.
	return (new DirectiveFinder(xinclSchemes)).findInclusion(root) != null;
    }
    

    /*------------------------------------------------------------
     *
     * Checking elements.
     *
     ------------------------------------------------------------*/

    private boolean checkDocument(Element root)
    {
	// The checker extends DirectiveFinder, so it searches with the same schemes. Traversal stops
	// at the first non-null handler result, which becomes stopAt.
	ElementChecker checker = new ElementChecker(xinclSchemes);
	Object stopAt = Traversal.traverse(root, checker);
	
	return stopAt == null;
    }
    
    /**
     * Traversal handler that searches read-only subtrees for directives and descends into editable
     * elements.
     */
    private final static class ElementChecker
    extends DirectiveFinder
    implements Traversal.Handler
    {
	/*------------------------------------------------------------
	 *
	 * Public constructor.
	 *
	 ------------------------------------------------------------*/

	public ElementChecker(XInclusionScheme[] xinclSchemes)
	{
	    super(xinclSchemes);
	}


	/*------------------------------------------------------------
	 *
	 * Implementing Traversal.Handler interface.
	 *
	 ------------------------------------------------------------*/

	public Object enterElement(Element elem)
	{
	    // Only read-only elements are searched. A directive found there ends the traversal, which
	    // makes checkDocument return false.
	    if (elem.isReadOnly()) {
		Object stopAt = findInclusion(elem);		
		if (stopAt != null) {
		    // Stop traversing the document (and the
		    // current element is dismissed).
		    return stopAt;
		}
		
		// A read-only subtree without directives has already been searched completely, so its
		// children are skipped.
		return Traversal.LEAVE_ELEMENT;
	    }

	    // Null lets the traversal descend into the children of editable elements.
	    return null;
	}

	/**
	 * Text, PIs, comments and element ends all return null so the traversal continues; PIs matter
	 * only inside read-only subtrees, which findInclusion already searches.
	 */
	public Object processText(Text text)
	{
	    return null;
	}
	
	public Object processPI(ProcessingInstruction pi)
	{
	    return null;
	}

	public Object processComment(Comment comment)
	{
	    return null;
	}

	public Object leaveElement(Element elem)
	{
	    return null;
	}
    }    


    /*------------------------------------------------------------
     *
     * Private instance fields.
     *
     ------------------------------------------------------------*/

    private Tree processed;
    private XInclusionScheme[] xinclSchemes;
    
    /**
     * Two-slot array reused by prepare to pass a directive and its mapped-to node to
     * detectXInclusion.
     */
    private Node[] directive = new Node[2]; 
}
