/*
 * Rewrites the text inside a whitespace-preserving, editable element in two passes: tabs become
 * spaces, then the smallest leading indentation shared by its lines is removed. prepare picks the
 * element and an optional tab width from the command name. doExecute asks for a width when none
 * was given and gathers every text node below the element in document order. Both passes run over
 * that one list, so column and line state carries across node boundaries, as where a child element
 * splits a line. Changed text nodes under editable parents are swapped for new Text nodes inside a
 * single document edit.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.guiutil.PromptDialog;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

/**
   Expands tabs.<br>
   Remove leading white space.<br>
   The element must use xml:space="preserve" and must be editable.<br>
   <i>whiteSpaceNotNormalized</i> is displayed if no change has actually been made.
*/
public final class NormalizeWhiteSpacePre extends CommandBase
{
    /**
       Tab width in characters.
       <i>expandTabs</i> is displayed with tab width value between <code>1</code>
       and <code>16</code> if not specified.
    */
    public NormalizeWhiteSpacePre()
    {
	super(true, true);
    }

    /**
     * Rejects the selection unless its xml:space value is "preserve" and it is editable. A
     * non-null name must parse to a width in 1..16 or prepare fails; a null name leaves tabWidth
     * at -1 so that doExecute prompts.
     */
    public boolean prepare(DocumentView docView,
			   String name, int x, int y)
    {
	pre = docView.getSelectedElement(true);

	if (pre != null && 
            (!"preserve".equals(
		DocumentTypeUtil.getElementSpaceAttribute(pre)) ||
	     !pre.isEditable())) {
	    pre = null;
	}

	if (pre == null) {
	    return false;
	}

	tabWidth = -1;

	if (name != null) {
	    tabWidth = parseTabWidth(name);

	    if (tabWidth <= 0) {
		pre = null;
		return false;
	    }
	}

	return true;
    }

    /**
     * Returns the trimmed string as an int only when it lies in 1..16, else -1; " 4 " gives 4,
     * while "0", "17" and "abc" all give -1.
     */
    private static int parseTabWidth(String s)
    {
	int tabWidth = -1;
 	try {
	    tabWidth = Integer.parseInt(s.trim());
 	} catch (NumberFormatException x) {
	}

	if (tabWidth < 1 || tabWidth > 16) {
	    tabWidth = -1;
	}

	return tabWidth;
    }
    
    public CommandResult doExecute(DocumentView docView,
                                   String name, int x, int y)
    {
	final String undoDescription = Msg.msg("normalizeWhiteSpace");

	// A width of -1 from prepare means prompt; without a dialog parent the command stops with no
	// change.
	if (tabWidth <= 0) {
	    Component parent = docView.getDialogParent();
	    if (parent == null) {
		return CommandResult.STOPPED;
	    }

	    // checkValue gives null for input outside 1..16 and the parsed number as a string
	    // otherwise, so "04" becomes "4".
	    PromptDialog dialog = new PromptDialog(parent, 20, false, false) {
		    protected String checkValue(String value) {
			int w = parseTabWidth(value);
			return (w <= 0) ? null : Integer.toString(w);
		    }
		};
	    String defaultValue = Integer.toString(lastSelectedTabWidth);
	    String value = dialog.getValue(
		undoDescription,
		Msg.msg("expandTabs", 
			Integer.valueOf(1),
			Integer.valueOf(16)),
		defaultValue, null, false);

	    if (value == null) {
		return CommandResult.CANCELED;
	    }

	    tabWidth = parseTabWidth(value);

	    if (tabWidth <= 0) {
		return CommandResult.FAILED;
	    } else {
		// Only a valid width is remembered as the next dialog default.
		lastSelectedTabWidth = tabWidth;
	    }
	}

	ArrayList<TextChars> tca = new ArrayList<TextChars>();
	collectTextChars(pre, tca);

	expandTabs(tca, tabWidth);
	unindent(tca);

	// Uses the same test as the replacement loop below, so a node changed under a non-editable
	// parent does not count.
	boolean atLeastOneChange = false;
	for (TextChars ntc : tca) {
	    if (ntc.modified) {
		Element e = ntc.node.getParentElement();
		if (e != null && e.isEditable()) {
		    atLeastOneChange = true;
		    break;
		}
	    }
	}

	// With nothing to write the status line says so, yet the result is still success with the
	// width used.
	if (!atLeastOneChange) {
	    docView.showStatus(Msg.msg("whiteSpaceNotNormalized"));
	    pre = null;
	    return CommandResult.success(null, 
			Integer.toString(tabWidth), undoDescription);
	}

	MarkManager markManager = docView.getMarkManager();
	markManager.beginMark();

	Document doc = docView.getDocument();
	doc.beginEdit();

	for (TextChars ntc : tca) {
	    if (ntc.modified) {
		Element e = ntc.node.getParentElement();
		if (e != null && e.isEditable()) {
		    // A fresh Text node replaces the old one rather than being edited in place; all
		    // replacements fall between beginEdit and endEdit.
		    Text tn = new Text(ntc.chars, 0, ntc.chars.length);
		    e.replaceChild(ntc.node, tn);
		}
	    }
	}

	doc.endEdit();

	docView.describeUndo(undoDescription);

	// Clears the other marks and reselects the element, so the selection and caret stay on it
	// after its text nodes were replaced.
	markManager.remove("MARK");
	markManager.remove("SELECTED2");
	markManager.set("SELECTED", pre);

	docView.ensureDotIsInside(pre);
	markManager.endMark();
	pre = null; //forget.

        return CommandResult.success(null, 
			Integer.toString(tabWidth), undoDescription);
    }

    /**
     * Pairs a text node with its working characters; modified flags that a pass rewrote chars.
     */
    private static final class TextChars
    {
	public final Text node;

	public char[]  chars;
	public boolean modified;

	public TextChars(Text node)
	{
	    this.node  = node;
	    this.chars = node.getTextChars();
	}
    }

    /**
     * Depth-first walk that appends text nodes in document order and skips nodes that are neither
     * text nor element.
     */
    private static void collectTextChars(Element e, 
					 List<TextChars> textCharsList)
    {
	Node n = e.getFirstChild();
	while (n != null) {
	    switch (n.getType()) {
	    case TEXT:
		textCharsList.add(new TextChars((Text) n));
		break;

	    case ELEMENT:
		collectTextChars((Element) n, textCharsList);
		break;

	    default: 
		break; // Ignore.
	    }

	    n = n.getNextSibling();
	}
    }

    /**
     * pcolno is a one-slot array so the column reached at the end of one text node is the starting
     * column of the next. Column 0 is the start of the element's content, not of the physical
     * line.
     */
    private static void expandTabs(List<TextChars> textCharsList,
				   int tabWidth)
    {
	// Unit: characters.
	int[] pcolno = new int[1];

	// NOTE: <pre> element starts at column zero. I.e. we use
	// column numbers <em>within</em> the <pre> element.

	for (TextChars ntc : textCharsList) {
	    expandTabs(ntc, tabWidth, pcolno);
	}
    }

    private static void expandTabs(TextChars tc, int tabWidth, int[] pcolno)
    {
	StringBuilder buf = new StringBuilder();
	boolean anyChange = false;

	char[] chars = tc.chars;
	for (int i = 0, n = chars.length; i < n; ++i) {
	    char c = chars[i];
	    switch (c) {
	    case '\t':
		// Pads to the next tab stop: with width 8 at column 3, d is 5 and the column becomes 8; at
		// column 8, d is a full 8.
		int d = tabWidth - (pcolno[0] % tabWidth);
		pcolno[0] += d;
		while (d > 0) {
		    buf.append(' ');
		    --d;
		}

		anyChange = true;
		break;

	    case '\n':
		buf.append(c);
		pcolno[0] = 0;
		break;

	    // A lone '\r' counts as one column. A '\r' just before '\n' is left out, but the shortened
	    // text is stored only when the same node also held a tab, since only a tab sets anyChange.
	    case '\r':
		if (((i + 1) >= n) || (chars[i + 1] != '\n')) {
		    buf.append(c);
		    ++pcolno[0];
		} // Else: ignore '\r' from '\r\n'.
		break;

	    default:
		buf.append(c);
		++pcolno[0];
		break;
	    }
	}

	if (anyChange) {
	    tc.chars = buf.toString().toCharArray();
	    tc.modified = true;
	}
    }

    /**
     * indentation threads each line's state across nodes. After the loop, a last line with no
     * closing newline is folded into the minimum the same way indentation() folds lines ending in
     * '\n'. A minimum of 0, or none found, means no line can be shifted, so the tab-expanded text
     * stays as is.
     */
    private static void unindent(List<TextChars> textCharsList)
    {
	// Remove(max) minimum indentation from all lines. Unit is white
	// space character.

	int minIndentation = -1;
	int[] pminIndentation = { -1 };

	int indentation = -1;
	for (TextChars ntc : textCharsList) {
	    indentation = indentation(ntc, indentation, pminIndentation);
	    minIndentation = pminIndentation[0];
	}

	if (indentation != -1) {
	    if (indentation < -1) {
		indentation = (-indentation) - 1;
	    }

	    if (minIndentation < 0 || indentation < minIndentation) {
		minIndentation = indentation;
	    }
	}

	if (minIndentation <= 0) {
	    return;
	}

	indentation = minIndentation;
	for (TextChars ntc : textCharsList) {
	    indentation = unindent(ntc, minIndentation, indentation);
	}
    }

    /**
     * Scans one node and returns the line state for the next one. Empty lines leave the state at
     * -1 and never lower the minimum, while a space-only line counts its spaces. Example: "    a\n
     * b\n" goes to -5, then 4 at 'a', minimum 4; then -3, then 2 at 'b', minimum 2.
     */
    private static int indentation(TextChars tc, 
				   int indentation, int[] pminIndentation)
    {
	// While still in leading spaces, indentation is encoded as
	// -1 - (number of spaces seen so far); -1 is the start of a line.

	char[] chars = tc.chars;
	for (int i = 0, n = chars.length; i < n; ++i) {
	    switch (chars[i])  {
	    case ' ':
		if (indentation <= -1) {
		    --indentation;
		}
		break;

	    case '\n':
		if (indentation != -1) {
		    if (indentation < -1) {
			indentation = (-indentation) - 1;
		    }

		    int minIndentation = pminIndentation[0];
		    if (minIndentation < 0 || indentation < minIndentation) {
			pminIndentation[0] = indentation;
		    }
		    indentation = -1;
		}
		break;

	    default:
		if (indentation <= -1) {
		    indentation = (-indentation) - 1;
		}
		break;
	    }
	}

	return indentation;
    }

    /**
     * indentation is how many leading spaces are still to drop on the current line. It resets to
     * minIndentation after each '\n' and falls to 0 at the first other character, so with minimum
     * 2 the line "    a" becomes "  a". The returned value carries into the next node.
     */
    private static int unindent(TextChars tc, int minIndentation, 
				int indentation)
    {
	// NOTE: To take into account possible empty or space-only lines,
	// we examine each individual space character. If it is the case 
	// lines that are not indented are left untouched.

	StringBuilder buf = new StringBuilder();
	boolean anyChange = false;

     	for (char c : tc.chars) {
	    switch (c) {
	    case ' ':
		if (indentation > 0) {
		    --indentation;
		    anyChange = true;
		} else {
		    buf.append(c);
		}
		break;

	    case '\n':
		// Trailing spaces before the newline are trimmed only within this node's buffer, and the
		// trim alone does not set anyChange.
		for (int i = buf.length() - 1; i >= 0; --i) {
		    if (buf.charAt(i) == ' ') {
			buf.deleteCharAt(i);
		    } else {
			break;
		    }
		}
		buf.append(c);
		indentation = minIndentation;
		break;

	    default:
		buf.append(c);	
		indentation = 0;
		break;
	    }
	}

	if (anyChange) {
	    tc.chars = buf.toString().toCharArray();
	    tc.modified = true;
	}

	return indentation;
    }

    // Instance vars. ---
    
    private Element pre;
    /**
     * Width from prepare or the prompt; -1 until known.
     */
    private int tabWidth;

    /**
     * Default shown in the prompt, updated after each accepted entry and kept for the life of this
     * command object.
     */
    private int lastSelectedTabWidth = 8;
}
