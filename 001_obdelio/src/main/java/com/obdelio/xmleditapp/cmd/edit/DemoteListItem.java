/*
 * Demotes the selected list items by one level, or turns selected non-item nodes into list items.
 * ListItemSpec describes the document's list vocabulary and fills a SelectionInfo that prepare
 * validates and doExecute consumes. Existing items are unwrapped, and the resulting nodes are
 * appended to the preceding sibling item. New items go into a neighbouring list, or into a new
 * list whose type can come from a text marker such as "1.". Afterwards the new items are selected,
 * all within one edit and one mark group.
 */
package com.obdelio.xmleditapp.cmd.edit;

import com.obdelio.util.ArrayUtil;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.view.DocumentView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DemoteListItem extends CommandBase
{
	public DemoteListItem()
	{
		super(false, true);
	}

	public boolean prepare(DocumentView docView, String args, 
			int x, int y)
	{
		Document document = docView.getDocument();

		// The assignment also caches the spec for doExecute.
		if (document == null ||
			((listItemSpec = ListItemSpec.get(document)) == null))
		{
			return false;
		}

		if (!listItemSpec.getSelectionInfo(docView, info)) return false;
		
		Element parent = info.firstNode.getParentElement();
		
		if (!info.isListItem)
		{
			ElementEditor elementEditor = docView.getElementEditor();
			elementEditor.editElement(parent);

			// The list mockup tests whether a list element could legally replace the selected node
			// range in the parent.
			if (!elementEditor.canReplace(info.firstNode, info.lastNode,
				listItemSpec.getListMockup()))
			{
				info.clear();
				return false;
			}

			Node node = info.firstNode;
			boolean success = true;

			// Walks the siblings from firstNode through lastNode, and each must be an acceptable
			// child of a list item.
			while (node != null)
			{
				if (!listItemSpec.isValidListItemChild(node))
				{
					success = false;
					break;
				}
				
				if (node == info.lastNode) break;
				node = node.getNextSibling();
			}

			if (!success)
			{
				info.clear();
				return false;
			}

			return true;
		} 
		
		if (!parent.isEditable())
		{
			info.clear();
			return false;
		}

		// The previous sibling must be an editable element whose name is one of the item names,
		// because the demoted content is moved into it.
		Node previous = info.firstNode.getPreviousSibling();

		if (previous == null || !previous.isEditable() || 
			previous.getType() != Node.Type.ELEMENT ||
			ArrayUtil.find(listItemSpec.itemNames, 
				((Element) previous).getName()) < 0)
		{
			info.clear();
			return false;
		}

		return true;
	}

	/**
	 * Relies on the info stored by a successful prepare. beginEdit and endEdit group the tree
	 * changes, and beginMark and endMark group the selection changes.
	 */
	public CommandResult doExecute(DocumentView docView, String args, 
			int x, int y)
	{
		MarkManager markManager = docView.getMarkManager();
		markManager.beginMark();
		
		Document document = docView.getDocument();
		document.beginEdit();

		Node firstNewItem, lastNewItem;

		if (info.isListItem)
		{
			Element parent = info.firstNode.getParentElement();
			Element list = (Element) info.firstNode.getPreviousSibling();

			ArrayList<Node> itemStartNodes = new ArrayList<Node>();
			ArrayList<Integer> itemStartOffsets = new ArrayList<Integer>();
			
			Node node = info.firstNode;

			while (node != null)
			{
				// The sibling is read before removeChild detaches the node.
				Node nextSibling = node.getNextSibling();
				parent.removeChild(node);

				// oldCount tells addItemBoundary which nodes came from this item, so the
				// boundaries between the unwrapped items are recorded.
				int oldCount = itemStartNodes.size();
				listItemSpec.unwrapListItem((Element) node, itemStartNodes);
				ListItemSpec.addItemBoundary(itemStartNodes, oldCount, itemStartOffsets);

				if (node == info.lastNode) break;
				node = nextSibling;
			}
			
			ListItemSpec.saveItemBoundaries(document, itemStartNodes, itemStartOffsets);

			for (Node item : itemStartNodes)
			{
				list.appendChild(item);
			}

			firstNewItem = itemStartNodes.get(0);
			lastNewItem = itemStartNodes.get(itemStartNodes.size()-1);
		}
		else
		{
			Element parent = info.firstNode.getParentElement();
		
			Node previous = info.firstNode.getPreviousSibling();
			Node next = info.lastNode.getNextSibling();

			Element[] items = listItemSpec.createListItems(
				document, info.firstNode, info.lastNode);
				
			// The new items are appended to an editable list just before the range, inserted at
			// the front of an editable list just after it, or placed in a newly created list that
			// replaces the range.
			if (previous != null && previous.isEditable() &&
				listItemSpec.isList(previous))
			{
				ListItemSpec.removeChildRange(parent, info.firstNode, info.lastNode);

				Element list = (Element) previous;

				for (Element item : items)
				{
					list.appendChild(item);
				}

				if (next != null && next.isEditable() &&
					listItemSpec.isList(next))
				{
					mergeLists(list, (Element) next);
				}
			}
			else
			{
				if (next != null && next.isEditable() &&
					listItemSpec.isList(next))
				{
					ListItemSpec.removeChildRange(parent, info.firstNode, info.lastNode);

					Element list = (Element) next;
					// Each item is inserted before the list's original first child, so order is
					// kept. For items A, B and existing child C, the result is A, B, C.
					Node nextSibling = list.getFirstChild();

					for (Element item : items)
					{
						list.insertChild(nextSibling, item);
					}
				}
				else
				{
					Element list = createList(parent, items[0]);

					for (Element item : items)
					{
						list.appendChild(item);
					}

					ListItemSpec.replaceChildRange(parent, info.firstNode, info.lastNode, list);
				}
			}

			firstNewItem = items[0];
			lastNewItem = items[items.length-1];
		}

		document.endEdit();
		
		String undoMesg = Msg.msg("demoteListItem");
		docView.describeUndo(undoMesg);
	
		markManager.remove("MARK");
		// A single new item is selected alone; several items are selected as a range from the
		// first to the last.
		if (firstNewItem == lastNewItem)
		{
			markManager.remove("SELECTED2");
		}
		else
		{
			markManager.set("SELECTED2", lastNewItem);
		}
		markManager.set("SELECTED", firstNewItem);

		docView.moveDotInto(firstNewItem);
				
		markManager.endMark();
		info.clear();

		return CommandResult.DONE;
	}

	// Private.
	// --------

	private ListItemSpec listItemSpec; // cache for ListItemSpec.get(doc)
	/**
	 * Shared between prepare and doExecute. It is cleared when prepare rejects the selection and
	 * after each execution.
	 */
	private ListItemSpec.SelectionInfo info;
	{
		info = new ListItemSpec.SelectionInfo();
	}

	/**
	 * Merges only when the names match and src has no attributes or the same ones as dst. src's
	 * children are appended as copies, and then src is removed from its parent.
	 */
	private static void mergeLists(Element dst, Element src)
	{
		if (src.getName() == dst.getName() &&
			(src.getAttributeCount() == 0 ||
			 sameAttributes(dst, src)))
		{
			Node child = src.getFirstChild();

			while (child != null)
			{
				dst.appendChild(child.copy());
				child = child.getNextSibling();
			}

			Node parent = src.getParent();
			parent.removeChild(src);
		}
	}

	/**
	 * Equal only when both counts match and every attribute of e1 has an equal value in e2.
	 */
	private static boolean sameAttributes(Element e1, Element e2)
	{
		int count = e1.getAttributeCount();
		if (count != e2.getAttributeCount()) return false;

		if (count > 0)
		{
			Iterator<Attribute> i = e1.getAttributes();

			while (i.hasNext())
			{
				Attribute a1 = i.next();
				String value2 = e2.getAttribute(a1.name);

				if (!a1.value.equals(value2)) return false;
			}
		}

		return true;
	}

	/**
	 * Looks for a list marker in the item's first text, or in the first text of its leading
	 * paragraph. For "1. First", the marker "1. " selects the list type attribute for "1" and is
	 * deleted, leaving "First". If the text is only a marker, the text node is removed, and an
	 * empty text is added when its parent is left empty. With no usable marker, the list name
	 * comes from lookupListName(parent).
	 */
	private Element createList(Element parent, Element newItem)
	{
		Node child = newItem.getFirstChild();

		if (listItemSpec.isParagraph(child))
		{
			child = ((Element) child).getFirstChild();
		}

		if (child != null && child.getType() == Node.Type.TEXT)
		{
			Text text = (Text) child;
			String prefix = text.getText();
			String markup = null;

			if (LIST_TYPE_PATTERN1.matcher(prefix).matches())
			{
				markup = prefix;
			}
			else
			{
				Matcher matcher = LIST_TYPE_PATTERN2.matcher(prefix);

				if (matcher.find())
				{
					markup = matcher.group();
				}
			}

			int length = markup == null ? 0 : markup.length();

			if (length > 0)
			{
				Attribute attr = listItemSpec.getListTypeAttribute(
					markup.substring(0, 1));

				if (attr != null)
				{
					Element result = new Element(attr.element.getName());
					if (attr.name != null)
					{
						result.putAttribute(attr.name, attr.value);
					}

					if (length == text.getTextLength())
					{
						Element parent2 = text.getParentElement();
						parent2.removeChild(text);

						if (parent2.hasNoContent())
						{
							parent2.insertChild(parent2.getFirstChild(), new Text(""));
						}
					}
					else
					{
						text.deleteText(0, length);
					}

					return result;
				}
			}
		}

		return new Element(listItemSpec.lookupListName(parent));
	}

	private static final Pattern LIST_TYPE_PATTERN1;
	private static final Pattern LIST_TYPE_PATTERN2;

	static
	{
		// PATTERN1 must match the whole text, such as "*", "-", "a" or "I.". PATTERN2 matches a
		// leading marker followed by whitespace; here letters and digits need the dot, as in "A.
		// ".
		LIST_TYPE_PATTERN1 = Pattern.compile("[*\\-]|([1aAiI]\\.?)");
		LIST_TYPE_PATTERN2 = Pattern.compile("^([*\\-]|([1aAiI]\\.))\\s+");
	}
}
