/*
 * Uncomments the selected comment, or wraps the current selection in a new comment, depending on
 * the command arguments. prepare checks the selection and stores it in fields, and doExecute
 * consumes those fields and then clears them, so prepare must run first. To comment out, the
 * selection is copied as XML text and escaped so it is legal comment content. Then a Comment
 * replaces the selection. To uncomment, the comment text is unescaped, wrapped in a clipboard
 * envelope, parsed with ClipboardFormat, stripped of "xxe-sn" processing instructions and pasted
 * in place of the comment.
 */
package com.obdelio.xmleditapp.cmd.edit;

import com.obdelio.util.StringUtil;
import com.obdelio.xml.clipboard.ClipboardFormat;
import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.name.PrefixPreferences;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextEditor;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CommentOut extends CommandBase
{
	public CommentOut()
	{
		super(true, true);
	}

	/**
	 * Returns false when neither mode applies. If the args contain "uncomment", only the selected
	 * node is used and it must be a comment. Otherwise "[implicitNode]" lets the caret's text node
	 * act as the selection, and "[implicitElement]" uses that node's parent element;
	 * "[implicitNode]" takes precedence when both are present.
	 */
	public boolean prepare(DocumentView docView, String args, 
			int x, int y)
	{
		// Clears state left by an earlier call, so a failed prepare never leaves a stale selection
		// for doExecute.
		selComment = null;
		selNode1 = selNode2 = null;
		textSelStart = textSelEnd = null;
	
		// 1. A comment is selected: uncomment it.
		// 2. The selection is well formed and does not involve
		//    comments: comment it out.

		boolean selectLater = false;
		boolean selectNode = false;
		boolean selectParent = false;
			
		if (args != null)
		{
			selectNode = args.indexOf("[implicitNode]") >= 0;
			selectParent = !selectNode &&
				args.indexOf("[implicitElement]") >= 0;
			selectLater = args.indexOf("uncomment") >= 0;
		}

		if (selectLater)
		{
			Node node = docView.getSelectedNode(selectNode);

			if (node != null && node.getType() == Node.Type.COMMENT)
			{
				selComment = (Comment) node;
			}
			else
			{
				return false;
			}
		}
		else
		{
			MarkManager markManager = docView.getMarkManager();
			if (markManager == null) return false;

			NodeMark mark = markManager.getSelected();

			if (mark != null)
			{
				NodeMark mark2 = markManager.getSelected2();
				// A single node mark becomes a one-node range by making both ends the same node.
				if (mark2 == null) mark2 = mark;

				selNode1 = mark.getNode();
				selNode2 = mark2.getNode();
			}
			else
			{
				TextLocation dot = markManager.getDot();
				if (dot == null) return false;

				TextLocation mark2 = markManager.getMark();

				// A text range exists only when mark and dot differ in node or offset. A bare
				// caret falls through to the implicit node or element cases.
				if (mark2 != null && (
					mark2.getTextNode() != dot.getTextNode() ||
					mark2.getOffset() != dot.getOffset()))
				{
					// The mark is taken as the start and the dot as the end, without ordering them
					// here.
					textSelStart = mark2;
					textSelEnd = dot;
				}
				else if (selectNode)
				{
					selNode1 = selNode2 = dot.getTextNode();
				}
				else if (selectParent)
				{
					selNode1 = selNode2 =
						dot.getTextNode().getParentElement();
				}
				else
				{
					return false;
				}
			}

			if (textSelStart != null)
			{
				// Text selection: cannot comment out a selection which
				// starts or ends inside a comment.
				if (textSelStart.getTextNode().getType() == Node.Type.COMMENT ||
					textSelEnd.getTextNode().getType() == Node.Type.COMMENT)
				{
					return false;
				}
			}
			else
			{
				// Nodes selection: cannot comment out comments.
				if (selNode1.getType() == Node.Type.COMMENT ||
					(selNode2 != selNode1 &&
					 selNode2.getType() == Node.Type.COMMENT))
				{
					return false;
				}
			}
		
			if (textSelStart != null)
			{
				// Asks the editor whether a comment could be pasted over the text range, without
				// changing the document.
				TextEditor textEditor = docView.getTextEditor();

				if (!textEditor.canPaste(
					textSelStart.getTextNode(), textSelStart.getOffset(), 
					textSelEnd.getTextNode(), textSelEnd.getOffset(), 
					SAMPLE_COMMENT1))
				{
					textSelEnd = textSelStart = null;
					return false;
				}
			}
			else
			{
				Element parent = selNode1.getParentElement();
						
				ElementEditor elementEditor = docView.getElementEditor();
				// The element editor must target the parent before canReplace is asked about its
				// children.
				elementEditor.editElement(parent);
				// The range is only tested with a sample comment; the real comment text is
				// produced later in commentOut.
				if (!elementEditor.canReplace(selNode1, selNode2, SAMPLE_COMMENT))
				{
					selNode1 = selNode2 = null;
					return false;
				}
			}
		}
		
		return true;
	}
		
	/**
	 * Dispatches on which fields prepare set; selComment takes priority. The fields are cleared
	 * afterwards, so each prepare serves one execution.
	 */
	public CommandResult doExecute(DocumentView docView, String args, 
			int x, int y)
	{
		CommandResult result;

		if (selComment != null)
		{
			result = uncomment(docView, args, selComment);
			selComment = null;
		}
		else
		{
			result = commentOut(docView, args, 
				selNode1, selNode2, textSelStart, textSelEnd);
			selNode1 = selNode2 = null;
			textSelEnd = textSelStart = null;
		}

		return result;
	}

	// Private.
	// --------

	private Comment selComment;
	/**
	 * Both ends are the same node when one node is selected; set only by prepare.
	 */
	private Node selNode1, selNode2;
	private TextLocation textSelStart, textSelEnd;

	/**
	 * Used only as a probe in canReplace and canPaste and never inserted.
	 */
	private static final Comment SAMPLE_COMMENT = new Comment("sample");
	private static final Comment[] SAMPLE_COMMENT1 = { SAMPLE_COMMENT };

	/**
	 * Each step reverses one done when commenting out. An envelope is added only when the text
	 * does not already start with one, and the XML declaration is added last so it stays in front
	 * of the envelope.
	 */
	private static CommandResult uncomment(DocumentView docView, String args,
		Comment comment)
	{
		String xml = unescapeComment(comment.getText());
		xml = removeXMLDecl(xml);

		// The pattern is anchored at the start and accepts any prefix before the envelope's local
		// name.
		Matcher matcher = CLIPBOARD_ENVELOPE_PATTERN.matcher(xml);

		if (!matcher.find())
		{
			xml = addClipboardEnvelope(xml, docView.getDocument());
		}
		
		xml = addXMLDecl(xml);

		Node[] nodes = ClipboardFormat.parse(xml);
		if (nodes != null) nodes = removeSerialNumbers(nodes);

		// An empty parse result is handled as a parse failure, the same as null.
		if (nodes != null && nodes.length == 0) nodes = null;
		CommandResult result = null;

		if (nodes != null)
		{
			Element parent = comment.getParentElement();

			ElementEditor elementEditor = docView.getElementEditor();
			elementEditor.editElement(parent);

			// Pasting over the range comment..comment replaces the comment itself with the parsed
			// nodes.
			if (elementEditor.canPaste(comment, comment, nodes))
			{
				MarkManager markManager = docView.getMarkManager();
				markManager.beginMark();
				
				Node[] selected = elementEditor.paste(comment, comment, nodes);
				
				String undoMesg = Msg.msg("CO.uncomment");
				docView.describeUndo(undoMesg);
				
				result = CommandResult.success(null, args, undoMesg);
				
				markManager.remove("MARK");
				markManager.remove("SELECTED2");
				
				Node newSelected = selected[0];
				// A returned node that is not attached to a document is not selected; the SELECTED
				// mark is removed instead.
				if (newSelected != null && newSelected.getDocument() == null)
				{
					newSelected = null;
				}
				
				if (newSelected == null)
				{
					markManager.remove("SELECTED");
				}
				else
				{
					markManager.set("SELECTED", newSelected);
					docView.ensureDotIsInside(newSelected);
				}
			
				markManager.endMark();
			}
		}

		// Reached when parsing failed or the editor refused the paste. Several nodes are listed as
		// "[ a b c ]", built from their short labels and shortened to 128 characters.
		if (result == null)
		{
			String errorMesg;

			if (nodes == null)
			{
				errorMesg = Msg.msg("CO.cannotParseComment");
			}
			else
			{
				String label;

				if (nodes.length == 1)
				{
					label = nodes[0].getShortLabel();
				}
				else
				{
					StringBuilder buf = new StringBuilder();
					buf.append('[');

					for (Node node : nodes)
					{
						buf.append(' ');
						buf.append(node.getShortLabel());
					}
					
					buf.append(" ]");
					label = StringUtil.shortenText(buf.toString(), 128);
				}
				
				errorMesg = Msg.msg("CO.cannotUncomment", label);
			}
			
			result = docView.commandResultFailed(errorMesg);
		}
		
		return result;
	}
	
	/**
	 * Works on a copy of the document's prefix map, or on a new one, so the document's own map is
	 * not changed. The prefix returned by add is used for both tags, and the map's string form
	 * goes inside the start tag after a newline.
	 */
	private static String addClipboardEnvelope(String xml,
		Document commentDocument)
	{
		PrefixPreferences prefixMap = (PrefixPreferences) commentDocument.
			getProperty(Constants.NAMESPACE_PREFIX_MAP_PROPERTY);
		
		if (prefixMap != null)
		{
			prefixMap = prefixMap.copy();
		}
		else
		{
			prefixMap = new PrefixPreferences(); 
		}
		
		String clipboardPrefix = prefixMap.add(
			ClipboardFormat.CLIPBOARD_NAMESPACE, "xxeclpbrd").prefix;
		String envelopeName = ClipboardFormat.ENVELOPE_NAME.localPart;
		
		StringBuilder buf = new StringBuilder();
		buf.append("<");
		buf.append(clipboardPrefix);
		buf.append(':');
		buf.append(envelopeName);
		buf.append('\n');
		buf.append(prefixMap.toString());
		buf.append('>');
		buf.append(xml);
		buf.append("</");
		buf.append(clipboardPrefix);
		buf.append(':');
		buf.append(envelopeName);
		buf.append('>');
		
		return buf.toString();
	}

	/**
	 * Top-level processing instructions with target "xxe-sn" are dropped. Elements are first
	 * cleaned recursively and then kept through the fall-through, and every other node is kept
	 * unchanged.
	 */
	private static Node[] removeSerialNumbers(Node[] nodes)
	{
		ArrayList<Node> list = new ArrayList<Node>();

		for (Node node : nodes)
		{
			switch (node.getType())
			{
			case PROCESSING_INSTRUCTION:
				{
					ProcessingInstruction pi = (ProcessingInstruction) node;

					if (!"xxe-sn".equals(pi.getTarget()))
					{
						list.add(node);
					}
				}
				break;
			
			case ELEMENT:
				removeSerialNumbers((Element) node);
				// fall through
				
			default:
				list.add(node);
				break;
			}
		}

		return list.toArray(Node.EMPTY_LIST);
	}

	/**
	 * Recursively removes "xxe-sn" processing instructions from the whole subtree, in place.
	 */
	private static void removeSerialNumbers(Element element)
	{
		for (Node child = element.getFirstChild(); child != null;)
		{
			// The next sibling is read before a possible removeChild, so the loop continues even
			// after the current child is detached.
			Node nextChild = child.getNextSibling();

            switch (child.getType())
            {
            case PROCESSING_INSTRUCTION:
		        {
			        ProcessingInstruction pi = (ProcessingInstruction) child;
			
			        if ("xxe-sn".equals(pi.getTarget()))
			        {
                        element.removeChild(pi);
                    }
                }
                break;
            
            case ELEMENT:
	            removeSerialNumbers((Element) child);
                break;

			default:
                break;
			}

			child = nextChild;
		}
	}

	/**
	 * A text range is copied and replaced through the TextEditor, and a node range through the
	 * ElementEditor. Only the text path can end with no new node, and then the result is FAILED.
	 */
	private CommandResult commentOut(DocumentView docView, 
			String args, Node selNode1, Node selNode2, 
			TextLocation textSelStart, TextLocation textSelEnd)
	{
		MarkManager markManager = docView.getMarkManager();
		markManager.beginMark();

		Node newSelected = null;
			
		if (textSelStart != null)
		{
			TextEditor textEditor = docView.getTextEditor();

			String text = textEditor.copy(
				textSelStart.getTextNode(), textSelStart.getOffset(), 
				textSelEnd.getTextNode(), textSelEnd.getOffset()); 

			Node[] nodes = new Node[] { newComment(text) };

			Node[] selected = textEditor.paste(
				textSelStart.getTextNode(), textSelStart.getOffset(), 
				textSelEnd.getTextNode(), textSelEnd.getOffset(), nodes);
			
			if (selected != null && selected.length > 0)
			{ 
				newSelected = selected[0];
			}
		}
		else
		{
			ElementEditor elementEditor = docView.getElementEditor();

			String text = elementEditor.copy(selNode1, selNode2);

			newSelected = newComment(text);
			elementEditor.replace(selNode1, selNode2, newSelected);
		}

		CommandResult result;

		if (newSelected == null)
		{
			result = CommandResult.FAILED;
		}
		else
		{
			String undoMesg = Msg.msg("CO.commentOut");
			docView.describeUndo(undoMesg);
		
			result = CommandResult.success(null, args, undoMesg);
		}

		// Marks are updated on both success and failure; SELECTED is set to the new comment, or to
		// null when the paste yielded nothing.
		markManager.remove("MARK");
		markManager.remove("SELECTED2");
		markManager.set("SELECTED", newSelected);
		docView.ensureDotIsInside(newSelected);
				
		markManager.endMark();
		return result;
	}

	/**
	 * The copied text is escaped first, and then any leading XML declaration is stripped.
	 */
	private static Comment newComment(String text)
	{
		text = escapeComment(text);
		text = removeXMLDecl(text);
		return new Comment(text);
	}

	private final static Pattern CLIPBOARD_ENVELOPE_PATTERN = Pattern.compile(
		"^<[^:]+:" + ClipboardFormat.ENVELOPE_NAME.localPart);

	/**
	 * Trims the text and drops one leading declaration. For example, "<?xml
	 * version=\"1.0\"?>\n<a/>" gives "<a/>". The index check skips removal when no "?>" follows,
	 * and a declaration with no space after "xml" is left in place.
	 */
	private static String removeXMLDecl(String text)
	{
		String result = text.trim();

		if (result.startsWith("<?xml "))
		{
			int index = result.indexOf("?>", 6); 
			if (index >= 6) result = result.substring(index + 2).trim();
		}

		return result;
	}

    private static String addXMLDecl(String text)
    {
        String result = text.trim();
        // Any text that does not already start with "<?xml " gets a version 1.0 declaration and a
        // newline in front.
        if (!result.startsWith("<?xml ")) result = "<?xml version=\"1.0\"?>\n" + result;
	    return result;
    }

	private static String escapeComment(String text)
	{
		// "--" is not allowed within comments.
		// "-" is not allowed at end of comments.
		if (text.indexOf("--") >= 0)
		{
			// "--" is replaced before the trailing "-" check. Example: "a---" becomes "a" followed
			// by three "&#65123;" references.
			text = StringUtil.replaceAll(text, "--", "&#65123;&#65123;");
		}
		if (text.endsWith("-"))
		{
			text = text.substring(0, text.length()-1) + "&#65123;";
		}
		return text;
	}

	/**
	 * Reverses escapeComment. For example, "a&#65123;&#65123;b" becomes "a--b".
	 */
	private static String unescapeComment(String text)
	{
		if (text.indexOf("&#65123;") >= 0)
		{
			// Every "&#65123;" reference turns back into a single "-".
			text = StringUtil.replaceAll(text, "&#65123;", "-");
		}
		return text;
	}
}
