/*
 * Moves the DOT according to a named operation after removing the selection marks. The parameter
 * is looked up in ops, a table keyed by each Op's toString name; prepare rejects unknown names and
 * views without a DOT. Most operations forward to TextLocation methods. Line operations go through
 * moveDotToLine, which asks TextLineParts for the rendered pieces of a line and picks one by
 * horizontal position. For previous/next line, an x column remembered on the view keeps the
 * horizontal position across repeated vertical moves.
 */
package com.obdelio.xmledit.cmd.select;

import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.TextNodeViewText;

import java.awt.Rectangle;
import java.util.HashMap;

/**
 * Move DOT to a specific position.
 * <p>Parameter is one of "previousChar", "nextChar", 
 * "previousWord", "nextWord", "previousTextNode", 
 * "nextTextNode", "previousElement", "nextElement", "textNodeBegin", 
 * "textNodeEnd", "elementBegin", "elementEnd", "documentBegin", 
 * "documentEnd", "previousLine", "nextLine", "lineBegin"
 * "lineEnd", "wordBegin" or "wordEnd".
 */
public class MoveDotTo extends CommandBase {
    protected enum Op {
	PREVIOUS_CHAR, NEXT_CHAR,

	PREVIOUS_WORD, NEXT_WORD,

	PREVIOUS_TEXT_NODE, NEXT_TEXT_NODE,

	PREVIOUS_ELEMENT, NEXT_ELEMENT,

	TEXT_NODE_BEGIN, TEXT_NODE_END,

	ELEMENT_BEGIN, ELEMENT_END,

	DOCUMENT_BEGIN, DOCUMENT_END,

	LINE_BEGIN, LINE_END,

	PREVIOUS_LINE, NEXT_LINE,

	WORD_BEGIN, WORD_END;

	/**
	 * These strings are the accepted command parameters, and ops is keyed by them, so changing one
	 * renames that parameter.
	 */
	public String toString() {
	    switch (this) {
	    case PREVIOUS_CHAR:
		return "previousChar";
	    case NEXT_CHAR:
		return "nextChar";

	    case PREVIOUS_WORD:
		return "previousWord";
	    case NEXT_WORD:
		return "nextWord";

	    case PREVIOUS_TEXT_NODE:
		return "previousTextNode";
	    case NEXT_TEXT_NODE:
		return "nextTextNode";

	    case PREVIOUS_ELEMENT:
		return "previousElement";
	    case NEXT_ELEMENT:
		return "nextElement";

	    case TEXT_NODE_BEGIN:
		return "textNodeBegin";
	    case TEXT_NODE_END:
		return "textNodeEnd";

	    case ELEMENT_BEGIN:
		return "elementBegin";
	    case ELEMENT_END:
		return "elementEnd";

	    case DOCUMENT_BEGIN:
		return "documentBegin";
	    case DOCUMENT_END:
		return "documentEnd";

	    case LINE_BEGIN:
		return "lineBegin";
	    case LINE_END:
		return "lineEnd";

	    case PREVIOUS_LINE:
		return "previousLine";
	    case NEXT_LINE:
		return "nextLine";

	    case WORD_BEGIN:
		return "wordBegin";
	    case WORD_END:
		return "wordEnd";
	    default:
		return "???";
	    }
	}
    }

    /**
     * Filled once by the static block below; a name missing from the table gives null, which
     * prepare treats as a rejection.
     */
    protected static final HashMap<String,Op> ops = new HashMap<String,Op>();

    static {
	Op[] opArray = Op.values();
	for (Op op : opArray) {
	    ops.put(op.toString(), op);
	}
    }

    /**
     * Direction for moveDotToLine: PREVIOUS and NEXT change line, while BEGIN and END stay on the
     * current line.
     */
    protected enum Line {
	PREVIOUS, NEXT, BEGIN, END;
    }

    /**
     * Default constructor.
     */
    public MoveDotTo() {
	super(false, true);
    }

    @Override
    public boolean prepare(DocumentView view, String name, int x, int y) {
	Op op = null;
	if (name != null)
	    op = ops.get(name);
	if (op == null)
	    return false;

	MarkManager markManager = view.getMarkManager();
	if (markManager == null)
	    return false;

	if (markManager.getDot() == null)
	    return false;

	return true;
    }

    @Override
    public CommandResult doExecute(DocumentView view, String params,
				   int x, int y) {
	MarkManager markManager = view.getMarkManager();
	TextLocation dot = markManager.getDot();

	// Move DOT ----------------------------------------

	markManager.beginMark();

	// Remove everything except DOT.
	
	markManager.remove("MARK");
	markManager.remove("SELECTED");	
	markManager.remove("SELECTED2");	

	// Horizontal position kept when moving from line to line.
	int magicX = -1, newMagicX = -1;

	// Relies on prepare having accepted the parameter; a name not in ops gives null, and switching
	// on null throws NullPointerException.
	Op op = ops.get(params);
	switch (op) {
	case PREVIOUS_CHAR:
	    moveDotToPreviousChar(dot, view);
	    break;

	case NEXT_CHAR:
	    moveDotToNextChar(dot, view);
	    break;

	case PREVIOUS_WORD:
	    moveDotToPreviousWord(dot, view);
	    break;

	case NEXT_WORD:
	    moveDotToNextWord(dot, view);
	    break;

	case PREVIOUS_TEXT_NODE:
	    dot.moveToPreviousTextNode();
	    break;

	case NEXT_TEXT_NODE:
	    dot.moveToNextTextNode();
	    break;

	case PREVIOUS_ELEMENT:
	    dot.moveToPreviousElement();
	    break;

	case NEXT_ELEMENT:
	    dot.moveToNextElement();
	    break;

	case TEXT_NODE_BEGIN:
	    dot.moveToTextNodeBegin();
	    break;

	case TEXT_NODE_END:
	    dot.moveToTextNodeEnd();
	    break;

	case ELEMENT_BEGIN:
	    dot.moveToElementBegin();
	    break;

	case ELEMENT_END:
	    dot.moveToElementEnd();
	    break;

	case DOCUMENT_BEGIN:
	    dot.moveToDocumentBegin();
	    break;

	case DOCUMENT_END:
	    dot.moveToDocumentEnd();
	    break;

	case LINE_BEGIN:
	    moveDotToLine(dot, Line.BEGIN, -1, view);
	    break;

	case LINE_END:
	    moveDotToLine(dot, Line.END, -1, view);
	    break;

	case PREVIOUS_LINE: case NEXT_LINE:
	    // A negative value means no remembered column, so the DOT's current screen x is used, or 0
	    // if it cannot be mapped. For example, a DOT at x=120 moved down twice targets x=120 both
	    // times, even after passing through a shorter line.
	    magicX = view.getMagicX();
	    if (magicX < 0) {
		Rectangle entity = view.modelToView(dot);
		magicX = ((entity == null) ? 0 : entity.x);
	    }
	    newMagicX = magicX;

	    moveDotToLine(dot, 
			  ((op == Op.PREVIOUS_LINE) ? 
			   Line.PREVIOUS : Line.NEXT), 
			  magicX, view);
	    break;

	case WORD_BEGIN:
	    dot.moveToWordBegin();
	    break;

	case WORD_END:
	    dot.moveToWordEnd();
	    break;
	}

	markManager.endMark();

	// The column is stored on the view only for vertical moves, and only after endMark has run.
	switch (op) {
	case PREVIOUS_LINE: case NEXT_LINE:
	    view.setMagicX(newMagicX);
	    break;

	default:
	    break;
	}

	return CommandResult.DONE;
    }

    // Protected

    protected void 
    moveDotToPreviousChar(TextLocation dot, DocumentView view) {
	dot.moveToPreviousChar();
    }

    protected void moveDotToNextChar(TextLocation dot, DocumentView view) {
	dot.moveToNextChar();
    }

    protected void moveDotToPreviousWord(TextLocation dot, DocumentView view) {
	dot.moveToPreviousWord();
    }

    protected void moveDotToNextWord(TextLocation dot, DocumentView view) {
	dot.moveToNextWord();
    }

    /**
     * Returns whether the DOT moved. A negative count from TextLineParts.get makes the DOT fall
     * back to the previous or next text node. A count of 0 returns false. A positive n means the
     * first n entries of getParts() are the pieces of the target line.
     */
    protected boolean 
    moveDotToLine(TextLocation dot, Line line, int x, DocumentView view) {
	TextLineParts.Op op;
	switch (line) {
	case PREVIOUS:
	    op = TextLineParts.Op.PREVIOUS;
	    break;
	case NEXT:
	    op = TextLineParts.Op.NEXT;
	    break;
	default:
	    op = TextLineParts.Op.CURRENT;
	    break;
	}

	TextLineParts parts = new TextLineParts();
	int n = parts.get(op, dot.getTextNode(), dot.getOffset(), 
			  view.getDocument().indexOfDocumentListener(view, true));

	switch (n) {
	case -2:
	case -1:
	    switch (line) {
	    case PREVIOUS: case BEGIN:
		return dot.moveToPreviousTextNode();
		
	    case NEXT: case END:
		return dot.moveToNextTextNode();

	    default:
		throw new RuntimeException("internal error");
	    }

	case 0:
	    return false;
	    
	default:
	    TextLineParts.Part[] partArray = parts.getParts();
	    TextLineParts.Part part = null;

	    switch (line) {
	    case PREVIOUS: case NEXT: {
		// Takes the part containing x (its right edge is exclusive), or else the part with the
		// smallest gap. For example, with parts [0,50) and [80,120) and x=65, both gaps are 15,
		// and the first part is kept because only a strictly smaller gap replaces it.
		int dx = Integer.MAX_VALUE;
		for (int i = 0; i < n; ++i) {
		    TextLineParts.Part p = partArray[i];
		    int d = 0;
		    if (x < p.x) {
			d = p.x - x;
		    } else if (x >= p.x + p.gadget.width) {						
			d = x - (p.x + p.gadget.width);
		    } 
		    if (d == 0) {
			part = p;
			// Break out of inner for loop.
			break;
		    } 
		    if (part == null || d < dx) {
			// Closest part so far.
			part = p;
			dx = d;
		    }
		}

		// Clamps the column into the chosen part so gadgetToModel gets a value from 0 to width-1.
		// In the example above, 65 minus 0 gives 65, which is clamped to 49.
		int ofs = x - part.x;
		if (ofs < 0) {
		    ofs = 0;
		} else if (ofs >= part.gadget.width) {
		    ofs = part.gadget.width - 1;
		}
						    
		// Each part's gadget must be a TextNodeViewText; any other gadget type throws
		// ClassCastException here.
		TextNodeViewText textGadget = (TextNodeViewText) part.gadget;
		if (!dot.moveTo(textGadget.getTextNodeView().getTextNode(),
				textGadget.gadgetToModel(ofs, 0)))
		    return false;
		
		break;
	    }

	    case BEGIN: {
		// BEGIN takes the leftmost part and its column 0.
		int xx = Integer.MAX_VALUE;
		for (int i = 0; i < n; ++i) {
		    TextLineParts.Part p = partArray[i];
		    if (p.x < xx) {
			part = p;
			xx = p.x;
		    }
		}

		TextNodeViewText textGadget = (TextNodeViewText) part.gadget;
		if (!dot.moveTo(textGadget.getTextNodeView().getTextNode(),
				textGadget.gadgetToModel(0, 0)))
		    return false;
		
		break;
	    }

	    case END: {
		// END takes the rightmost part and its last column, width-1.
		int xx = Integer.MIN_VALUE;
		for (int i = 0; i < n; ++i) {
		    TextLineParts.Part p = partArray[i];
		    if (p.x > xx) {
			part = p;
			xx = p.x;
		    }
		}

		TextNodeViewText textGadget = (TextNodeViewText) part.gadget;
		if (!dot.moveTo(textGadget.getTextNodeView().getTextNode(),
				textGadget.gadgetToModel(part.gadget.width - 1, 
							 0)))
		    return false;
		
		break;
	    }

	    default:
		throw new RuntimeException("internal error");
	    }
	}

	return true;
    }
}
