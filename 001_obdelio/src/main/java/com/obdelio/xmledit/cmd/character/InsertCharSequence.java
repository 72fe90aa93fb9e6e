package com.obdelio.xmledit.cmd.character;

import com.obdelio.util.StringUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.load.CharEntities;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

public final class InsertCharSequence extends CommandBase
{
    private char firstChar;
    private char secondChar;
    private char thirdChar;

    public InsertCharSequence()
    {
	super(false, true);
    }

    public boolean prepare(DocumentView view, String param, int x, int y)
    {
	// Reset so a failed prepare never leaves chars from an earlier sequence.
	firstChar = secondChar = thirdChar = 0;

	if (! view.canInsertString())
	    return false;

	if (param == null)
	    return false;

	final CharEntities charEnts = CharEntities.getDocBookInstance();
	final String[] params = StringUtil.split(param);

	// Falls through: with three parameters the third char is parsed first, then the second and
	// first. One parameter, or more than three, is rejected.
	switch (params.length) {
	case 3:
	    thirdChar = parseCharParam(params[2], charEnts);
	    if (thirdChar == 0)
		return false;	    
	    // No break here.

	case 2:
	    secondChar = parseCharParam(params[1], charEnts);
	    if (secondChar == 0)
		return false;

	    firstChar = parseCharParam(params[0], charEnts);
	    if (firstChar == 0)
		return false;

	    return true;

	default:
	    return false;
	}
    }

    // A single character is used as is; anything else, for example
    // "&#x201C;", "\"", "\x22" or "\0103", is parsed as a char spec.
    private final static char parseCharParam(String param, CharEntities charEnts)
    {
	if (param.length() == 1)
	    return param.charAt(0);
	else
	    return InsertCharSequence.parseChar(param, charEnts);
    }

    public CommandResult doExecute(DocumentView view, String param, int x, int y)
    {
	char prevChar = 0;
	final boolean overwrite;

	MarkManager mgm = view.getMarkManager();
	if (mgm == null)
	    return CommandResult.FAILED;

	TextLocation dot = mgm.getDot();
	if (dot == null)
	    return CommandResult.FAILED;

	final TextNode textNode = dot.getTextNode();
	final int offset = dot.getOffset();

	TextLocation mark = mgm.getMark();
	// The previous char is read only when nothing is selected, that is, no mark or the mark is at
	// the dot. Otherwise prevChar stays 0 and firstChar is inserted.
	if (mark == null ||
	    (mark.getTextNode() == textNode && mark.getOffset() == offset)) {

	    if (offset > 0)
		prevChar = textNode.getTextChar(offset - 1);
	}

	// Cycling, e.g. for sequence a b c: after "a" it becomes "b", after "b" it becomes "c", after
	// "c" a new "a" is inserted. The thirdChar test comes before the firstChar test.
	if (prevChar == 0) {
	    overwrite = false;
	    prevChar = firstChar;
	} else if (thirdChar != 0 && prevChar == secondChar) {
	    overwrite = true;
	    prevChar = thirdChar;
	} else if (prevChar == firstChar) {
	    overwrite = true;
	    prevChar = secondChar;
	} else {
	    overwrite = false;
	    prevChar = firstChar;
	}

	if (overwrite) {
	    if (! textNode.isEditable())
		return CommandResult.FAILED;

	    // Replace the previous character by the next one of the sequence.

	    mgm.beginMark();
	    // overwrite is true only when prevChar was read at offset - 1, so offset is at least 1
	    // here.
	    textNode.replaceText(offset - 1, 1, Character.toString(prevChar));

	    mgm.remove("SELECTED");
	    mgm.remove("SELECTED2");
	    mgm.remove("MARK");

	    mgm.endMark();
	} else {
	    view.insertString(Character.toString(prevChar),
			      view.getOverwriteMode());
	}

	return CommandResult.DONE;
    }

    // Parsing. ////////////////////////////////////////////////////////////

    // Parse a character entity name (when charEnts is not null), a XML
    // character reference that's a decimal or hexadecimal number, or one
    // of these escaped Java char literals: \', \", \\, \b, \f, \n, \r, \t,
    // or a \x, \\u, U+ hexadecimal number, or an octal number.
    //
    // "0x101D (hex.)", "4125 (dec.)", "010035 (oct.)", "\'", "&#199;",
    // "&#x17d;"
    // returns  a valid XML char between 0 and 0xFFFF, or (char) 0
    // if parsing string failed.
    // 
    public final static char parseChar(String s, CharEntities charEnts)
    {
	// An entity name is tried before the numeric forms.
	int code = -1;

	if (charEnts != null)
	    code = charEnts.getChar(s);
	if (code < 0)
	    code = parseChar(s);

	// The result 0 is reserved for failure. Any code that is above 0xFFFF or is not an XML char is
	// rejected.
	if (code < 0 || code > 0xFFFF || 
	    ! XMLText.isXMLChar((char) code))
	    code = -1;

	return (code < 0) ? 0 : (char) code;
    }

    private final static int parseChar(String s)
    {
	int ch = -1;

	if ("\\t".equals(s))
	    ch = 0x09;
	else if ("\\b".equals(s))
	    ch = 0x08;
	else if ("\\n".equals(s))
	    ch = 0x0A;
	else if ("\\r".equals(s))
	    ch = 0x0D;
	else if ("\\f".equals(s))
	    ch = 0x0C;
	else if ("\\'".equals(s))
	    ch = '\'';
	else if ("\\\"".equals(s))
	    ch = '"';
	else if ("\\\\".equals(s))
	    ch = '\\';
	else {
	    // Lowercased so "\X41", "U+0041" and "&#X41;" are accepted too.
	    s = s.toLowerCase();

	    if (s.startsWith("\\x") || s.startsWith("\\u") ||
		s.startsWith("u+")) {
		try {
		    ch = Integer.parseInt(s.substring(2), 16);
		} catch (NumberFormatException e) {
		}
	    } else if (s.startsWith("\\")) {
		try {
		    ch = Integer.parseInt(s.substring(1), 8);
		} catch (NumberFormatException e) {
		}
	    } else if (s.startsWith("&#x")) {
		s = s.substring(3);
		if (s.endsWith(";"))
		    s = s.substring(0, s.length() - 1);

		try {
		    ch = Integer.parseInt(s, 16);
		} catch (NumberFormatException e) {
		}
	    } else if (s.startsWith("&#")) {
		s = s.substring(2);
		if (s.endsWith(";"))
		    s = s.substring(0, s.length() - 1);

		try {
		    ch = Integer.parseInt(s);
		} catch (NumberFormatException e) {
		}
	    } else if (s.startsWith("0x")) {
		try {
		    ch = Integer.parseInt(s.substring(2), 16);
		} catch (NumberFormatException e) {
		}
	    } else if (s.startsWith("0")) {
		try {
		    ch = Integer.parseInt(s.substring(1), 8);
		} catch (NumberFormatException e) {
		}
	    } else {
		// Plain decimal, e.g. "65".
		try {
		    ch = Integer.parseInt(s);
		} catch (NumberFormatException e) {
		}
	    }
	}

	if (ch < 0 || ch > 0xFFFF)
	    ch = -1;

	return ch;
    }
}
