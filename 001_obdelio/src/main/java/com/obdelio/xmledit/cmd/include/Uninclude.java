/*
 * Replaces the nodes produced by XInclusions with what each inclusion's uninclude returns, tagging
 * those nodes with UNINCLUDED_PROPERTY. prepare finds a single XInclusion from the selection (or,
 * with "[lookupInclusion]", the inclusion around the selection or caret) and stores the first and
 * last adjacent siblings belonging to it. For "[all]" it leaves both fields null, and doExecute
 * reads that as a request to collect every XInclusion whose parent is editable. doExecute handles
 * start/end pairs inside one document edit and selects the nodes produced for the first pair.
 */
package com.obdelio.xmledit.cmd.include;

import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Inclusion;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.load.InclusionTraversal;
import com.obdelio.xml.load.XInclusion;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

import java.util.ArrayList;
import java.util.List;

/**
 * Command: Remove inclusion(s).
 */
public final class Uninclude extends CommandBase
{
    
    /*------------------------------------------------------------
     *
     * Public constructor.
     *
     ------------------------------------------------------------*/
    
    public Uninclude() 
    {
       super(false, true);
    }
    

    /*------------------------------------------------------------
     *
     * Public static fields.
     *
     ------------------------------------------------------------*/  

    public static final Name UNINCLUDED_PROPERTY = 
	Name.get(Constants.PROPERTY_NAMESPACE, "unincluded__");

    
    /*------------------------------------------------------------
     *
     * From the ObdeLio XML Editor.
     *
     ------------------------------------------------------------*/

    public boolean prepare(DocumentView view, 
			   String param, int x, int y)
    {
	// Some preparatory work.
	
	includedNode1 = null;
	// Both fields are cleared first; a null includedNode1 later tells doExecute to run "Uninclude
	// all".
	includedNode2 = null;
	
	MarkManager markManager = view.getMarkManager();
	if (markManager == null) {
	    return false;
	}

	boolean uninclAll = false;
	Node node;
    
	// node stays null in this mode, so uninclAll alone decides: the document must be editable and
	// have inclusion schemes.
	if ("[all]".equals(param)) {
	    node = null;

	    Document doc = view.getDocument();
	    
	    uninclAll = doc.isEditable()&&
		doc.getProperty(Constants.XINCLUSION_SCHEMES_PROPERTY) != null;
	} else {
	    Node node1 = null;
	    Node node2 = null;

	    Inclusion incl = null;

	    NodeMark selected = markManager.getSelected();
	
	    // In lookup mode the node comes from the node selection if there is one, otherwise from
	    // the caret and mark text positions.
	    if ("[lookupInclusion]".equals(param)) {
		// Look up the inclusion containing the selection.

		node = null;
		
		if (selected != null) {
		    node = selected.getNode();

		    NodeMark selected2 = markManager.getSelected2(); 
		    // A different SELECTED2 node means several siblings are selected, so their parent
		    // element is used.
		    if (selected2 != null && selected2.getNode() != node) {
			// A Column selection must have been made.  
			node = node.getParentElement();
		    }
		} else {
		    TextLocation dot = markManager.getDot();
		    if (dot == null) {
			return false;
		    }

		    TextLocation mark = markManager.getMark();
	    
		    // With no mark, or with dot and mark in the same text node, that text node is used;
		    // otherwise the common ancestor of the two text nodes.
		    if (mark == null || mark.getTextNode() == dot.getTextNode()) {
			node = dot.getTextNode();
		    } else {
			node = dot.getTextNode().findCommonAncestor(mark.getTextNode());
		    }
		}

		if (node == null) {
		    return false;
		}
	
		// lookupInclusion returns the inclusion and puts a node in lookupNodes[0]; that node
		// replaces node, and the slot is cleared again.
		lookupNodes[0] = null;
		incl = node.lookupInclusion(lookupNodes);
		node = lookupNodes[0];
		lookupNodes[0] = null;
	    } else {
		// The selected node must itself be included.

		if (selected == null) {
		    return false;
		}

		node = selected.getNode();

		NodeMark selected2 = markManager.getSelected2(); 
		// Outside lookup mode, a multi-node selection disables the command.
		if (selected2 != null && selected2.getNode() != node) {
		    // A Column selection must have been made.  
		    return false;
		}

		incl = node.getInclusion();
	    }

	    // Only XInclusion instances can be unincluded; any other inclusion kind disables the
	    // command.
	    if (incl == null || !(incl instanceof XInclusion)) {
		return false;
	    }

	    Element parent = node.getParentElement();
	    if (parent == null) {
		return false;
	    } 
	
	    if (!parent.isEditable()) {
		return false;
	    }

	    // The 'included range' of nodes.

	    node1 = node;
	    node2 = node;

	    // The range grows over adjacent siblings that share the same Inclusion object. For
	    // siblings A B C D with B, C and D in incl and C selected, node1 is B and node2 is D.
	    Node child = node.getNextSibling();
	    while (child != null) {
		if (child.getInclusion() != incl) {
		    break;
		}
	
		node2 = child;
		child = child.getNextSibling();
	    }

	    child = node.getPreviousSibling();
	    while (child != null) {
		if (child.getInclusion() != incl) {
		    break;
		}
		
		node1 = child;
		child = child.getPreviousSibling();
	    }
	
	    includedNode1 = node1;
	    includedNode2 = node2;
	}
	
	if (!uninclAll &&
	    node == null) {
	    return false;
	}

	return true;
    }

    public CommandResult doExecute(DocumentView view, 
				   String param, int x, int y)
    {   
	Document doc = view.getDocument();
	
	/* 'uninclude':

	   included-nodes = [
	       inclusion1.startNode,
	       inclusion1.endNode,
	       inclusion2.startNode,
	       inclusion2.endNode,
	       ...	
	   ]
	*/

	ArrayList included = new ArrayList();
	// The list is a flat sequence of start/end pairs, two entries per inclusion.
	if (includedNode1 == null) {
	    // "Uninclude all".
	    collectIncludedNodes(doc, included);
	} else {
	    included.add(includedNode1);
	    included.add(includedNode2);

	    // The single-inclusion range is used once and then cleared.
	    includedNode1 = null;
	    includedNode2 = null;
	}

	int count = included.size();
	if (count == 0) {
	    return CommandResult.DONE;
	}
	
	MarkManager markManager = view.getMarkManager();	
	markManager.beginMark();

	ElementEditor editor = view.getElementEditor();

	Node[] newNodes = null;

	// Steps by two because each inclusion occupies a start and an end entry.
	for (int i = 0; i < count; i += 2) {
	    Node startNode = (Node) included.get(i);
	    Node endNode = (Node) included.get(i+1);

	    XInclusion incl = (XInclusion) startNode.getInclusion();
	    // A null or empty result leaves that range untouched and opens no edit.
	    Node[] nodes = incl.uninclude(startNode, endNode);

	    if (nodes != null && nodes.length > 0) {
		// The first non-empty result opens the document edit and becomes the new selection; later
		// pairs join the same edit.
		if (newNodes == null) {
		    newNodes = nodes;
		    doc.beginEdit();
		}
		
		for (Node node : nodes) {
		    node.putProperty(UNINCLUDED_PROPERTY, Boolean.TRUE);
		}
		
		// The editor is pointed at the range's parent before paste receives the range and its
		// replacement nodes.
		editor.setEditedElement(startNode.getParentElement());
		editor.paste(startNode, endNode, nodes);
	    }
	}

	// The edit is closed and an undo description set only if at least one range was replaced.
	if (newNodes != null) {
	    doc.endEdit();
	    view.describeUndo(Msg.msg("UI.uninclude"));

	    markManager.remove("MARK");
	    
	    if (newNodes.length > 1) {
		markManager.set("SELECTED2", 
				newNodes[newNodes.length-1]);
	    } else {
		markManager.remove("SELECTED2");
	    }

	    markManager.set("SELECTED", newNodes[0]);
	    
	    view.moveDotInto(newNodes[0]);
	}
	
	markManager.endMark();

	return CommandResult.DONE;   
    }
    
    /**
     * Adds a start/end pair for each XInclusion whose parent element is editable, in traversal
     * order. Returning null lets the traversal continue.
     */
    private void collectIncludedNodes(Document doc, final List<Node> inclNodes)
    {
	InclusionTraversal.Handler handler = new InclusionTraversal.Handler() {
		public Object processInclusion(Inclusion inclusion, 
					       Node startNode, 
					       Node endNode)
		{
		    if (inclusion instanceof XInclusion) {
			Element parent = startNode.getParentElement();
			if (parent != null && parent.isEditable()) {
			    inclNodes.add(startNode);
			    inclNodes.add(endNode);
			}
		    }
		    
		    return null;
		}
	    };
	
	InclusionTraversal.traverse(doc, handler);
    }
    

    /*------------------------------------------------------------
     *
     * Private instance fields.
     *
     ------------------------------------------------------------*/

    private Node includedNode1;
    private Node includedNode2;

    /**
     * One-slot array used only as the out-parameter of lookupInclusion.
     */
    private Node[] lookupNodes = new Node[1];
}
