/*
 * Pastes XML or text taken from the command parameter, the XML clipboard or the system selection,
 * at a place chosen from the current marks. prepare() parses the spec into an Op and the pastable
 * string, then reads the node selection, the text caret (dot) and the text mark. It records where
 * the paste goes in the fields below and asks the text or element editor whether the paste is
 * allowed. doExecute() then uses those fields, so it must follow a prepare() call that returned
 * true. Afterwards it selects the first pasted node that is still in a document.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.guiutil.ClipboardHelper;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextEditor;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.edit.XMLClipboard;
import com.obdelio.xmledit.view.DocumentView;

import java.util.HashMap;
import java.util.Iterator;

public class Paste extends CommandBase  {
	/**
	 * The placement modes a spec can name. Each toString() value is the exact token accepted in
	 * the spec, before any "[systemSelection]" suffix.
	 */
	private enum Op {
		TO_OR_INTO, TO, TO_IMPLICIT_NODE, TO_IMPLICIT_ELEMENT, INTO, 
		BEFORE, BEFORE_IMPLICIT_NODE, BEFORE_IMPLICIT_ELEMENT, 
		AFTER, AFTER_IMPLICIT_NODE, AFTER_IMPLICIT_ELEMENT,
		ADD, TO_OR_ADD;

		public String toString() {
			switch (this) {
			case TO_OR_INTO: return "toOrInto";
			case TO: return "to";
			case TO_IMPLICIT_NODE: return "to[implicitNode]";
			case TO_IMPLICIT_ELEMENT: return "to[implicitElement]";
			case INTO: return "into";
			case BEFORE: return "before";
			case BEFORE_IMPLICIT_NODE: return "before[implicitNode]";
			case BEFORE_IMPLICIT_ELEMENT: return "before[implicitElement]";
			case AFTER: return "after";
			case AFTER_IMPLICIT_NODE: return "after[implicitNode]";
			case AFTER_IMPLICIT_ELEMENT: return "after[implicitElement]";
			case ADD: return "add";
			case TO_OR_ADD: return "toOrAdd";
			default: return "???";
			}
		}

		/**
		 * Undo label for the mode. The implicit variants and TO_OR_ADD share "to", and ADD shares
		 * "after".
		 */
		public String getLabel() {
			switch (this) {
			case TO_OR_INTO:
			case TO:
			case TO_IMPLICIT_NODE:
			case TO_IMPLICIT_ELEMENT:
			case TO_OR_ADD: return Msg.msg("P.to");
			case INTO: return Msg.msg("P.into");
			case BEFORE:
			case BEFORE_IMPLICIT_NODE:
			case BEFORE_IMPLICIT_ELEMENT: return Msg.msg("P.before");
			case AFTER:
			case AFTER_IMPLICIT_NODE:
			case AFTER_IMPLICIT_ELEMENT:
			case ADD: return Msg.msg("P.after");
			default: return "???";
			}
		}
	}

	/**
	 * Maps each spec token to its Op, for example "to[implicitNode]" to TO_IMPLICIT_NODE; it is
	 * filled once from Op.values().
	 */
	private static final HashMap<String, Op> ops;
	
	static {
		ops = new HashMap<String, Op>();

		for (Op o : Op.values()) {
			ops.put(o.toString(), o);
		}
	}

	// Parameters extracted by prepare() ----------------------------
	
	protected Op op;
	/**
	 * Set when the selected node is the root element, which is replaced as a whole rather than
	 * pasted around.
	 */
	protected boolean pasteRoot;
	protected String pastable;

	protected Node child1;
	protected Node child2; // child1 <= child2
	protected TextNode textNode;
	/**
	 * -1 whenever textNode is not in use.
	 */
	protected int textOffset;
	/**
	 * Node the paste is inserted before; the paths that set it get it from getNextSibling() for
	 * "after" modes, so it can be null when the marked node is the last child.
	 */
	protected Node beforeChild;
	
	// Ctor --------------------------------------------------------
	
	public Paste() {
		super(false, true);
	}

	// prepare() ---------------------------------------------------
	
	public boolean prepare(DocumentView view, String spec, 
			int x, int y)
	{
		// Clears every field first, so nothing left from an earlier prepare() reaches doExecute().
		this.op = null;
		this.pasteRoot = false;
		this.pastable = null;
		
		this.child1 = null;
		this.child2 = null;
		this.textNode = null;
		this.textOffset = -1;
		this.beforeChild = null;

		int space = -1;
		boolean systemSelection = false;

		if (spec != null) {
			space = spec.indexOf(' ');

			String operation;

			if (space < 0) {
				operation = spec;
			} else {
				operation = spec.substring(0, space);
			}

			// For example "into[systemSelection]" becomes "into" with systemSelection set; 17 is
			// the length of the suffix.
			if (operation.endsWith("[systemSelection]")) {
				systemSelection = true;
				operation = operation.substring(0, 
					operation.length()-17);
			}

			this.op = ops.get(operation);
		}

		if (this.op == null) {
			return false;
		}

		// Attempt parsing pastable.		
		if (space >= 0 && space != spec.length()-1) {
			this.pastable = spec.substring(space+1).trim();
		}

		if (this.pastable == null || this.pastable.length() == 0) {
			if (systemSelection) {
				this.pastable = ClipboardHelper.getSelection(
					view.getCommandEnv().getSystemSelection());
			} else {
				this.pastable = view.getXMLClipboard().get();
			}

			if (this.pastable == null || this.pastable.length() == 0) {
				return false;
			}
		}

		MarkManager markManager = view.getMarkManager();
		if (markManager == null) {
			return false;
		}

		NodeMark mark = markManager.getSelected();
		NodeMark mark2 = markManager.getSelected2();
		TextLocation dot = markManager.getDot();
		TextLocation mark3 = markManager.getMark();
		
		// INTO needs a single node selection, and the before, after and add modes fail while a
		// text mark exists.
		switch (this.op) {
		case INTO:
			if (mark2 != null) {
				return false;
			}
			break;
		case BEFORE:
		case BEFORE_IMPLICIT_NODE:
		case BEFORE_IMPLICIT_ELEMENT:
		case AFTER:
		case AFTER_IMPLICIT_NODE:
		case AFTER_IMPLICIT_ELEMENT:
		case ADD:
			if (mark3 != null) {
				return false;
			}
			break;
		default:
			break;
		}
		
		Element markerTarget = null;
		
		switch (this.op) {
		case TO_OR_INTO:
		case TO:
		case TO_IMPLICIT_NODE:
		case TO_IMPLICIT_ELEMENT:
		case TO_OR_ADD:
			// A non-empty text range, one whose mark and dot differ, is handled by the text editor
			// alone; doExecute() detects the same range again from the mark manager.
			if (mark3 != null && dot != null && 
			    (mark3.getTextNode() != dot.getTextNode() || 
			     mark3.getOffset() != dot.getOffset()))
			{
				TextEditor textEditor = view.getTextEditor();
				return textEditor.canPaste(mark3.getTextNode(),
					mark3.getOffset(), dot.getTextNode(), 
					dot.getOffset(), pastable);
			} else if (mark == null) {
				if (dot == null) {
					return false;
				}
				
				// With no node selection, TO_OR_INTO inserts at the caret, TO_IMPLICIT_NODE
				// replaces the caret's text node, and TO_IMPLICIT_ELEMENT replaces that node's
				// parent element. Plain TO reaches default and fails.
				switch (this.op) {
				case TO_OR_INTO:
					this.textNode = dot.getTextNode();
					this.textOffset = dot.getOffset();
					markerTarget = this.textNode.getParentElement();
					break;
				case TO_IMPLICIT_NODE:
					this.child1 = dot.getTextNode();
					this.child2 = this.child1;
					markerTarget = this.child1.getParentElement();
					break;
				case TO_IMPLICIT_ELEMENT:
					this.child1 = dot.getTextNode().getParentElement();
					this.child2 = this.child1;
					markerTarget = this.child1.getParentElement();
					if (markerTarget == null) {
						return false;
					}
					break;
				case TO_OR_ADD:
					markerTarget = findPasteAfter(view, dot.getTextNode(), 
						this.pastable);
					if (markerTarget == null) {
						return false;
					}
					break;
				default:
					return false;
				}
			} else {
				this.child1 = mark.getNode();
				markerTarget = this.child1.getParentElement();
				if (markerTarget == null) {
					// Root element.
					this.pasteRoot = pasteRoot(null, this.child1, 
						this.pastable, view.getXMLClipboard());
					this.child1 = null;
					return this.pasteRoot;
				}
				if (mark2 == null) {
					// A single selected node becomes the range child1..child1.
					mark2 = mark;
				}

				this.child2 = mark2.getNode();
			}
			break;
		case INTO:
			if (mark3 != null && dot != null && 
			    (mark3.getTextNode() != dot.getTextNode() || 
			     mark3.getOffset() != dot.getOffset()))
			{
				TextEditor textEditor = view.getTextEditor();
				return textEditor.canPaste(mark3.getTextNode(),
					mark3.getOffset(), dot.getTextNode(), 
					dot.getOffset(), pastable);
			} else if (mark == null) {
				if (dot == null) {
					return false;
				}
				this.textNode = dot.getTextNode();
				this.textOffset = dot.getOffset();
				markerTarget = this.textNode.getParentElement();
			} else {
				// Paste into target IFF (mark is an empty element?). 
				// Else paste into dot's parent element 
				// IFF (mark is dot's descendant?). Else failed.

				Node n = mark.getNode();
				// An empty selected element receives the paste inside itself. Otherwise the paste
				// goes at the caret, but only when the caret lies inside the selected node.
				if (n.getType() == Node.Type.ELEMENT &&
				    ((Element)n).hasNoChildren()) 
				{
					markerTarget = (Element)n;
				} else {
					if (dot != null && dot.getTextNode().isDescendantOf(n)) {
						this.textNode = dot.getTextNode();
						this.textOffset = dot.getOffset();
						markerTarget = this.textNode.getParentElement();
					} else {
						return false;
					}
				}
			}
			break;
		case BEFORE:
		case AFTER:
			if (mark == null) {
				return false;
			}

			// BEFORE anchors on the earlier of the two selected siblings and AFTER on the later
			// one.
			Node markedNode = whichNode(this.op == Op.BEFORE, mark, mark2);
			markerTarget = markedNode.getParentElement();
			if (markerTarget == null) {
				return false;
			}
			
			if (this.op == Op.BEFORE) {
				this.beforeChild = markedNode;
			} else {
				this.beforeChild = markedNode.getNextSibling();
			}
			break;
		case BEFORE_IMPLICIT_NODE:
		case AFTER_IMPLICIT_NODE:
			if (mark == null) {
				if (dot == null) {
					return false;
				}
				// Without a node selection, the caret's text node is the anchor.
				markedNode = dot.getTextNode();
			} else {
				markedNode = whichNode(this.op == Op.BEFORE_IMPLICIT_NODE, 
					mark, mark2);
			}

			markerTarget = markedNode.getParentElement();
			if (markerTarget == null) {
				return false;
			}

			if (this.op == Op.BEFORE_IMPLICIT_NODE) {
				this.beforeChild = markedNode;
			} else {
				this.beforeChild = markedNode.getNextSibling();
			}
			break;
		case BEFORE_IMPLICIT_ELEMENT:
		case AFTER_IMPLICIT_ELEMENT:
			if (mark == null) {
				if (dot == null) {
					return false;
				}
				// Without a node selection, the element around the caret is the anchor; it fails
				// when that element is the root.
				markedNode = dot.getTextNode().getParentElement();
			} else {
				markedNode = whichNode(this.op == Op.BEFORE_IMPLICIT_ELEMENT, 
					mark, mark2);
			}

			markerTarget = markedNode.getParentElement();
			if (markerTarget == null) {
				return false;
			}
			
			if (this.op == Op.BEFORE_IMPLICIT_ELEMENT) {
				this.beforeChild = markedNode;
			} else {
				this.beforeChild = markedNode.getNextSibling();
			}
			break;
		case ADD:
			if (mark == null) {
				if (dot == null) {
					return false;
				}
				markedNode = dot.getTextNode();
			} else {
				markedNode = whichNode(false, mark, mark2);
			}

			// Climbs from the anchor until some ancestor accepts the pasted nodes; this also sets
			// beforeChild.
			markerTarget = findPasteAfter(view, markedNode, this.pastable);
			if (markerTarget == null) {
				return false;
			}
			break;
		default:
			// Cannot occur.
			break;
		}
		
		ElementEditor elementEditor = view.getElementEditor();
		// Points the element editor at the element that will change. doExecute() does not call
		// editElement() again, so it relies on the element set here.
		elementEditor.editElement(markerTarget);
		
		// The check uses the same case order as doExecute(): a node range first, then a text
		// offset, then an insertion before beforeChild.
		if (this.child1 != null) {
			return elementEditor.canPaste(this.child1, this.child2,
				this.pastable);
		} else if (this.textNode != null) {
			return elementEditor.canPaste(this.textNode, this.textOffset,
				this.pastable);
		} else {
			return elementEditor.canPaste(this.beforeChild, this.pastable);
		}
	}

	// Can return null if we cannot paste.
	private Element findPasteAfter(DocumentView view, Node startNode, 
			String pastable)
	{
		Node[] nodes = view.getXMLClipboard().getNodes(pastable);
		ElementEditor elementEditor = view.getElementEditor();
		Element markerTarget = null;
		
		for (Node n = startNode; n != null; ) {
			Element parent = n.getParentElement();
			if (parent == null) {
				break;
			}

			elementEditor.editElement(parent);
			
			Node beforeChild = n.getNextSibling();
			if (elementEditor.canInsert(beforeChild, nodes, nodes.length)) {
				markerTarget = parent;
				this.beforeChild = beforeChild;
				break;
			}

			n = parent;
		}

		return markerTarget;
	}

	// doExecute() ---------------------------------------------------
	
	public CommandResult doExecute(DocumentView view, String spec, 
			int x, int y)
	{
		MarkManager markManager = view.getMarkManager();
		markManager.beginMark();

		TextLocation dot = markManager.getDot();
		TextLocation mark = markManager.getMark();

		Node[] nodes = null;
		Node firstNode = null;

		// Same non-empty text-range test as in prepare(). In that case firstNode stays null, so
		// the node selection is cleared below.
		if (mark != null && (mark.getTextNode() != dot.getTextNode() || 
		    mark.getOffset() != dot.getOffset()))
		{
			TextEditor textEditor = view.getTextEditor();
			nodes = doPaste(textEditor, mark, dot, this.pastable);
		} else {
			ElementEditor elementEditor = view.getElementEditor();

			if (this.child1 != null) {
				nodes = doPaste(elementEditor, this.child1,
					this.child2, this.pastable);
				// Fields are cleared after use so a second doExecute() without prepare() cannot
				// repeat the paste.
				this.child1 = null;
				this.child2 = null;
			} else if (this.textNode != null) {
				nodes = doPaste(elementEditor, this.textNode, 
					this.textOffset, this.pastable);
				this.textNode = null;
				this.textOffset = -1;
			} else if (this.pasteRoot) {
				Document document = view.getDocument();
				Element root = document.getRootElement();

				pasteRoot(elementEditor, root, this.pastable,
					view.getXMLClipboard());
				// The root element is kept and refilled, so it stands for the pasted result.
				nodes = new Node[] { root };
			} else {
				nodes = doPaste(elementEditor, this.beforeChild, 
					this.pastable);
				this.beforeChild = null;
			}

			if (nodes != null) {
				// Picks the first returned node still attached to a document; nodes without one
				// are skipped.
				for (int i = 0; i < nodes.length; ++i) {
					if (nodes[i].getDocument() != null) {
						firstNode = nodes[i];
						break;
					}
				}
			}
		}
		
		// Must come before op is reset, because describeUndo() reads op's label.
		describeUndo(view);
		
		if (this.pasteRoot) {
			view.getUndoManager().reset(true);
		}

		this.op = null;
		this.pasteRoot = false;
		this.pastable = null;

		markManager.remove("MARK");
		markManager.remove("SELECTED2");
		// After pasting, the pasted node becomes the only selection and the caret moves into it;
		// without one, the node selection is dropped.
		if (firstNode == null) {
			markManager.remove("SELECTED");
		} else {
			markManager.set("SELECTED", firstNode);
			view.moveDotInto(firstNode);
		}

		markManager.endMark();
		return CommandResult.DONE;
	}

	protected void describeUndo(DocumentView view) {
		view.describeUndo(this.op.getLabel());
	}

	protected Node[] doPaste(TextEditor textEditor, TextLocation target,
		TextLocation endTarget, String pastable)
	{
		return textEditor.paste(target, endTarget, pastable);
	}

	protected Node[] doPaste(ElementEditor elementEditor, Node child1, 
		Node child2, String pastable)
	{
		return elementEditor.paste(child1, child2, pastable);
	}

	protected Node[] doPaste(ElementEditor elementEditor, TextNode textNode, 
		int offset, String pastable)
	{
		return elementEditor.paste(textNode, offset, pastable);
	}

	protected Node[] doPaste(ElementEditor elementEditor, Node child, 
		String pastable)
	{
		return elementEditor.paste(child, pastable);
	}
	
	/**
	 * Serves as both check and action. With a null editor it only checks that rootNode is an
	 * editable element and the pastable parses to exactly one element whose name matches. With an
	 * editor it also replaces the root's attributes and children with those of that element.
	 */
	protected boolean pasteRoot(ElementEditor elementEditor, 
		Node rootNode, String pastable, XMLClipboard clipboard)
	{
		if (rootNode == null || rootNode.getType() != Node.Type.ELEMENT ||
		    !rootNode.isEditable())
		{
			return false;
		}

		Element root = (Element)rootNode;
		Node[] nodes = clipboard.getNodes(pastable);
		if (nodes == null || nodes.length != 1 || 
		    nodes[0].getType() != Node.Type.ELEMENT)
		{
			return false;
		}

		Element newRoot = (Element)nodes[0];

		if (newRoot.getName() != root.getName()) {
			return false;
		}

		if (elementEditor != null) {
			Document document = root.getDocument();
			// beginEdit()/endEdit() enclose the whole replacement, attributes and children
			// together.
			document.beginEdit();

			// Paste = (1) replace attributes, (2) replace content.

			root.removeAllAttributes();
			root.removeAllChildren();

			Iterator iter = newRoot.getAttributes(false);
			while (iter.hasNext()) {
				Attribute a = (Attribute)iter.next();
				root.putAttribute(a.name, a.value);
			}

			for (Node child = newRoot.getFirstChild(); 
			     child != null; child = child.getNextSibling()) 
			{
				// Children are copied, so the parsed clipboard element is left unchanged.
				root.appendChild(child.copy());
			}
			
			elementEditor.getSpaceNormalizer().processSpace(root);
			
			document.endEdit();
		}

		return true;
	}
	
	// Helpers ---------------------------------------------------
	
	static final Node whichNode(boolean place1, NodeMark mark1, NodeMark mark2) {
		Node child1 = mark1.getNode();
		if (mark2 == null) {
			return child1;
		}

		Node child2 = mark2.getNode();
		if (child2 == child1) {
			return child1;
		}

		if (place1) {
			for (Node sibl1 = child1.getPreviousSibling(); sibl1 != null; 
			     sibl1 = sibl1.getPreviousSibling()) 
			{
				if (sibl1 == child2) {
					return child2;
				}
			}
			return child1;
		} else {
			for (Node sibl2 = child2.getNextSibling(); sibl2 != null; 
			     sibl2 = sibl2.getNextSibling()) 
			{
				if (sibl2 == child1) {
					return child1;
				}
			}
			return child2;
		}
	}
}
