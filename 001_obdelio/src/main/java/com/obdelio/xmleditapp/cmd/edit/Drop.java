/*
 * Handles a string dropped onto a document view at pixel coordinates. Unless the string begins
 * with an XML declaration, it is first offered to the registry's "XXE.open" command. Otherwise
 * doExecute finds the element under the point and asks the element editor for up to three paste
 * places: into the text at the point, after an ancestor, and before an ancestor. It then shows a
 * popup menu. Move items are added only when the drop is this document's own current selection,
 * and the Selection helper decides which moves make sense. A chosen item calls drop, which pastes
 * and, for a move, deletes the original inside one edit and one mark batch.
 */
package com.obdelio.xmleditapp.cmd.edit;

import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.cmd.edit.Copy;
import com.obdelio.xmledit.control.Command;
import com.obdelio.xmledit.control.CommandItem;
import com.obdelio.xmledit.control.CommandMenu;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.EditUtil;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextEditor;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.edit.TextOffset;
import com.obdelio.xmledit.gadget.AppEvent;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.cmd.helper.Fail;

import java.net.URL;
import java.util.EventObject;

public final class Drop extends CommandBase {
	/**
	 * Menu used when the dropped string is not this document's selection; getMenu overwrites every
	 * item's command and most labels before each showing, so state from an earlier drop never
	 * survives.
	 */
	private final CommandMenu copyMenu = new CommandMenu(null, new CommandItem[] {
			new CommandItem(Msg.msg("copyBefore", "???"),
					null, null, null, null, "copyBefore"),
			new CommandItem(Msg.msg("copyInto", "???"),
					null, null, null, null, "copyInto"),
			new CommandItem(Msg.msg("copyAfter", "???"),
					null, null, null, null, "copyAfter"),
			new CommandItem(),
			new CommandItem(Msg.msg("cancel"),
					null, null, null, null, "cancel") });

	/**
	 * Menu used when the dropped string is this document's own selection, so the move items can
	 * apply; its items are rewired by getMenu in the same way as copyMenu.
	 */
	private final CommandMenu copyMoveMenu = new CommandMenu(null, new CommandItem[] {
			new CommandItem(Msg.msg("copyBefore", "???"),
					null, null, null, null, "copyBefore"),
			new CommandItem(Msg.msg("copyInto", "???"),
					null, null, null, null, "copyInto"),
			new CommandItem(Msg.msg("copyAfter", "???"),
					null, null, null, null, "copyAfter"),
			new CommandItem(),
			new CommandItem(Msg.msg("moveBefore", "???"),
					null, null, null, null, "moveBefore"),
			new CommandItem(Msg.msg("moveInto", "???"),
					null, null, null, null, "moveInto"),
			new CommandItem(Msg.msg("moveAfter", "???"),
					null, null, null, null, "moveAfter"),
			new CommandItem(),
			new CommandItem(Msg.msg("cancel"),
					null, null, null, null, "cancel") });

	/**
	 * Used only to render the current selection as a string, so droppingCurrentSelection can
	 * compare it with the dropped data.
	 */
	private final Copy copyCmd = new Copy();
	/**
	 * Looked up lazily by openDroppedURL and cached for the life of this Drop, so the registry is
	 * consulted at most once.
	 */
	private CommandBase openCmd;

	public Drop() {
		super(false, false);
	}

	@Override public boolean prepare(DocumentView docView, String s, int x, int y)
	{
		// doExecute relies on these checks: it calls s.startsWith without a null test and needs a
		// loaded document.
		return (docView.getDocument() != null &&
				s != null && s.length() > 0 &&
				x >= 0 && y >= 0);
	}

	@Override public CommandResult doExecute(DocumentView docView, String s, int x, int y)
	{
		// With no dialog parent the command stops before reading the model or showing a menu.
		if (docView.getDialogParent() == null) {
			return CommandResult.STOPPED;
		}

		// Data starting with an XML declaration is always treated as content to paste; any other
		// string goes to the open command first, and if that command accepts it, nothing is
		// pasted.
		if (!s.startsWith("<?xml ") && openDroppedURL(docView, s, x, y)) {
			return CommandResult.DONE;
		}

		Node target = docView.viewToModel(x, y);
		// Text, comment or PI hits are replaced by their parent element, so dropNode is always an
		// element or the command fails.
		if (target != null && target.getType() != Node.Type.ELEMENT) {
			target = target.getParentElement();
		}

		if (target == null) {
			return CommandResult.FAILED;
		}

		final Element dropNode = (Element) target;
		final ElementEditor elementEditor = docView.getElementEditor();

		Element copyIntoParent = null;
		TextOffset copyIntoOffset = null;

		TextOffset tmpOffset = new TextOffset();
		// The into place exists only when the point lies on text and the parent's editor accepts s
		// at that exact character offset.
		if (docView.pickText(x, y, tmpOffset)) {
			Element parent = tmpOffset.text.getParentElement();
			if (parent != null) {
				elementEditor.editElement(parent);
				if (elementEditor.canPaste(tmpOffset.text, tmpOffset.offset, s)) {
					copyIntoParent = parent;
					copyIntoOffset = tmpOffset;
				}
			}
		}

		Element copyAfterParent = null;
		Node copyAfterChild = null;
		// Walks up from dropNode, testing a paste before n's next sibling (a null sibling means
		// the end of parent); the first accepting level wins, e.g. a drop on a para inside a
		// section tries after the para, then after the section.
		for (Node n = dropNode; n != null; n = n.getParentElement()) {
			Element parent = n.getParentElement();
			if (parent == null) {
				break;
			}

			elementEditor.editElement(parent);
			Node sibling = n.getNextSibling();
			if (elementEditor.canPaste(sibling, s)) {
				copyAfterParent = parent;
				copyAfterChild = sibling;
				break;
			}
		}

		Element copyBeforeParent = null;
		Element copyBeforeChild = null;
		// Same upward walk, but testing a paste before n itself; n is always an Element here,
		// since it starts at dropNode and then takes getParentElement values.
		for (Node n = dropNode; n != null; n = n.getParentElement()) {
			Element parent = n.getParentElement();
			if (parent == null) {
				break;
			}

			elementEditor.editElement(parent);
			if (elementEditor.canPaste(n, s)) {
				copyBeforeParent = parent;
				copyBeforeChild = (Element) n;
				break;
			}
		}

		// DONE here only means the menu was shown; the edit itself happens later, when a menu item
		// runs drop.
		CommandMenu menu = getMenu(docView, s,
								   copyIntoParent, copyIntoOffset,
								   copyAfterParent, copyAfterChild,
								   copyBeforeParent, copyBeforeChild);
		CommandMenu.showMenu(menu, docView, x, y);

		return CommandResult.DONE;
	}

	private boolean openDroppedURL(DocumentView docView, String s, int x, int y)
	{
		if (openCmd == null) {
			Command cmd = docView.getCommandRegistry().
				getCommand("XXE.open");
			// A missing entry, or one that is not a CommandBase, is replaced by Fail.INSTANCE,
			// which is then cached like a real command.
			if (cmd == null || !(cmd instanceof CommandBase)) {
				cmd = Fail.INSTANCE;
			}

			openCmd = ((CommandBase) cmd);
		}

		// The open command's own result is ignored; acceptance by prepare alone makes the drop
		// count as handled.
		if (openCmd.prepare(docView, s, x, y)) {
			openCmd.doExecute(docView, s, x, y);
			return true;
		} else {
			return false;
		}
	}

	// Menu

	private CommandMenu getMenu(final DocumentView docView, final String s,
								final Element copyIntoParent, final TextOffset copyIntoOffset,
								final Element copyAfterParent, final Node copyAfterChild,
								final Element copyBeforeParent, final Node copyBeforeChild)
	{
		// All three move flags stay false unless the drop is this document's own deletable
		// selection, which leaves every move item disabled.
		CommandMenu result = null;
		boolean canMoveInto = false;
		boolean canMoveAfter = false;
		boolean canMoveBefore = false;

		if (droppingCurrentSelection(docView, s)) {
			result = copyMoveMenu;

			Selection sel = new Selection();
			// canDeleteSelection fills sel and normalizes its ends only when the selection can be
			// deleted.
			if (canDeleteSelection(docView, sel)) {
				// Text selections are compared as numbers on one document-wide scale; node
				// selections are tested by tree containment in canMove* instead.
				if (sel.isTextSelection()) {
					Node[] nodes = new Node[POSITION_COUNT];
					int[] offsets = new int[POSITION_COUNT];

					nodes[MARK_POS] = sel.markNode;
					offsets[MARK_POS] = sel.markOffset;
					nodes[DOT_POS] = sel.dotNode;
					offsets[DOT_POS] = sel.dotOffset;

					if (copyIntoParent != null) {
						nodes[INTO_POS] = copyIntoOffset.text;
						offsets[INTO_POS] = copyIntoOffset.offset;
					}

					// A null copyAfterChild means the end of the parent, encoded as AFTER_NODE on
					// its last child; an empty parent leaves the slot null, so its position stays
					// -1.
					if (copyAfterParent != null) {
						if (copyAfterChild == null) {
							Node lastChild = copyAfterParent.getLastChild();
							if (lastChild != null) {
								nodes[AFTER_POS] = lastChild;
								offsets[AFTER_POS] = Drop.AFTER_NODE;
							}
						} else {
							nodes[AFTER_POS] = copyAfterChild;
							offsets[AFTER_POS] = Drop.BEFORE_NODE;
						}
					}

					if (copyBeforeParent != null && copyBeforeChild != null) {
						nodes[BEFORE_POS] = copyBeforeChild;
						offsets[BEFORE_POS] = Drop.BEFORE_NODE;
					}

					// One traversal resolves every filled slot at once.
					sel.computePositions(docView.getDocument(), nodes, offsets);
				}

				if (copyIntoParent != null) {
					canMoveInto = canMoveInto(sel, copyIntoParent, copyIntoOffset);
				}

				if (copyAfterParent != null) {
					canMoveAfter = canMoveAfter(sel, copyAfterParent, copyAfterChild);
				}

				if (copyBeforeParent != null) {
					canMoveBefore = canMoveBefore(sel, copyBeforeParent, copyBeforeChild);
				}
			}
		} else {
			result = copyMenu;
		}

		final boolean canMoveInto2 = canMoveInto;
		final boolean canMoveAfter2 = canMoveAfter;
		final boolean canMoveBefore2 = canMoveBefore;

		// One anonymous command serves every item and dispatches on the item parameter; parameters
		// it does not know, such as "cancel", are enabled but return CANCELED.
		Command localCmd = new Command() {
				@Override public boolean prepareCommand(Gadget gadget, String parameter,
														int x, int y)
				{
					if ("copyInto".equals(parameter)) {
						return (copyIntoParent != null);

					} else if ("copyAfter".equals(parameter)) {
						return (copyAfterParent != null);

					} else if ("copyBefore".equals(parameter)) {
						return (copyBeforeParent != null);

					} else if ("moveInto".equals(parameter)) {
						return (copyIntoParent != null && canMoveInto2);

					} else if ("moveAfter".equals(parameter)) {
						return (copyAfterParent != null && canMoveAfter2);

					} else if ("moveBefore".equals(parameter)) {
						return (copyBeforeParent != null && canMoveBefore2);

					} else {
						return true;
					}
				}

				@Override public CommandResult executeCommand(Gadget gadget, String parameter,
															  int x, int y)
				{
					if ("copyInto".equals(parameter)) {
						drop(docView, s, copyIntoParent, copyIntoOffset, null, false);

					} else if ("copyAfter".equals(parameter)) {
						drop(docView, s, copyAfterParent, null, copyAfterChild, false);

					} else if ("copyBefore".equals(parameter)) {
						drop(docView, s, copyBeforeParent, null, copyBeforeChild, false);

					} else if ("moveInto".equals(parameter)) {
						drop(docView, s, copyIntoParent, copyIntoOffset, null, true);

					} else if ("moveAfter".equals(parameter)) {
						drop(docView, s, copyAfterParent, null, copyAfterChild, true);

					} else if ("moveBefore".equals(parameter)) {
						drop(docView, s, copyBeforeParent, null, copyBeforeChild, true);

					} else {
						return CommandResult.CANCELED;
					}

					return CommandResult.DONE;
				}
			};

		// The items are shared field objects, so this loop rebinds them to this drop's captured
		// targets each time.
		for (CommandItem item : result.items) {
			item.command = localCmd;

			if ("copyInto".equals(item.parameter)) {
				item.label = Msg.msg("copyInto", whereInto(copyIntoParent, copyIntoOffset));

			} else if ("copyAfter".equals(item.parameter)) {
				item.label = Msg.msg("copyAfter", whereAfter(copyAfterParent, copyAfterChild));

			} else if ("copyBefore".equals(item.parameter)) {
				item.label = Msg.msg("copyBefore", whereBefore(copyBeforeParent, copyBeforeChild));

			} else if ("moveInto".equals(item.parameter)) {
				item.label = Msg.msg("moveInto", whereInto(copyIntoParent, copyIntoOffset));

			} else if ("moveAfter".equals(item.parameter)) {
				item.label = Msg.msg("moveAfter", whereAfter(copyAfterParent, copyAfterChild));

			} else if ("moveBefore".equals(item.parameter)) {
				item.label = Msg.msg("moveBefore", whereBefore(copyBeforeParent, copyBeforeChild));
			}
		}

		return result;
	}

	private boolean droppingCurrentSelection(DocumentView docView, String s)
	{
		// Three tests must pass: the last trigger is an AppEvent named "drop"; its
		// "dragged-selection-in" info equals this document's source URL; and s equals a fresh copy
		// of the selection. A document without a source URL never qualifies.
		EventObject event = docView.getBindingsDelegate().getLastTrigger();
		if (event == null || !(event instanceof AppEvent) ||
			!"drop".equals(((AppEvent) event).getName())) {
			return false;
		}

		Object fromURL = ((AppEvent) event).getInfo("dragged-selection-in");
		if (fromURL == null) {
			return false;
		}

		URL url = docView.getDocument().getSourceURL();
		if (url != null && fromURL.equals(url.toExternalForm())) {
			String copy = copyCmd.copySelection(docView, null);
			if (s.equals(copy)) {
				return true;
			}
		}

		return false;
	}

	private boolean canMoveInto(Selection sel, Element e, TextOffset to)
	{
		// Node selection: refuse when the target text lies inside a selected node. Text selection:
		// refuse when the into position falls in the inclusive range mark..dot; e.g. mark 10, dot
		// 20, into 15 gives false, while an unresolved position of -1 gives true.
		if (sel.isNodeSelection()) {
			if (sel.nodeSelectionContains(to.text)) {
				return false;
			}

		} else {
			// Text selection.
			long position = sel.positions[INTO_POS];
			if (position >= 0 &&
				(position >= sel.positions[MARK_POS] &&
				 position <= sel.positions[DOT_POS])) {
				return false;
			}
		}

		return true;
	}

	private boolean canMoveAfter(Selection sel, Element e, Node where)
	{
		if (sel.isNodeSelection()) {
			Node node1;

			// node1 is the node that would come just before the pasted data.
			if (where == null) {
				// At end of element.
				node1 = e.getLastChild();
			} else {
				// Before where.
				node1 = where.getPreviousSibling();
			}

			if (node1 != null) {
				if (sel.nodeSelectionContains(node1)) {
					return false;
				}

				// A next sibling equal to the first selected node means the insertion point sits
				// directly before the selection, so the move would change nothing.
				if (node1.getNextSibling() == sel.selectedNode) {
					// Moving the selection AFTER its current location.
					return false;
				}
			}

		} else {
			// Text selection.
			long position = sel.positions[AFTER_POS];
			if (position >= 0 &&
				(position >= sel.positions[MARK_POS] &&
				 position <= sel.positions[DOT_POS])) {
				return false;
			}
		}

		return true;
	}

	private boolean canMoveBefore(Selection sel, Element e, Node where)
	{
		if (sel.isNodeSelection()) {
			Node node1 = where;

			if (node1 != null) {
				if (sel.nodeSelectionContains(node1)) {
					return false;
				}

				// A previous sibling equal to the last selected node means the insertion point
				// sits directly after the selection.
				if (node1.getPreviousSibling() == sel.selectedNode2) {
					// Moving the selection BEFORE its current location.
					return false;
				}
			}

		} else {
			// Text selection.
			long position = sel.positions[BEFORE_POS];
			if (position >= 0 &&
				(position >= sel.positions[MARK_POS] &&
				 position <= sel.positions[DOT_POS])) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Holds either a node selection, a run of siblings from selectedNode to selectedNode2, or a
	 * text selection from mark to dot; it can also number document positions in one traversal.
	 */
	private static final class Selection implements Traversal.Handler {
		public Node selectedNode;
		public Node selectedNode2;
		public TextNode markNode;
		public int markOffset;
		public TextNode dotNode;
		public int dotOffset;

		public void normalize()
		{
			// Ends are swapped when checkRange reports them reversed, so the canMove* range tests
			// can assume MARK_POS is not greater than DOT_POS.
			if (selectedNode != null) {
				if (EditUtil.checkRange(selectedNode.getParent(),
										selectedNode, selectedNode2) == EditUtil.RangeStatus.REVERSED) {
					Node tmp = selectedNode;
					selectedNode = selectedNode2;
					selectedNode2 = tmp;
				}

			} else if (markNode != null) {
				if (EditUtil.checkRange(markNode, markOffset,
										dotNode, dotOffset, null) == EditUtil.RangeStatus.REVERSED) {
					TextNode tmpNode = markNode;
					int tmpOffset = markOffset;

					markNode = dotNode;
					markOffset = dotOffset;

					dotNode = tmpNode;
					dotOffset = tmpOffset;
				}
			}
		}

		public boolean isNodeSelection()
		{
			return (selectedNode != null);
		}

		public boolean nodeSelectionContains(Node n)
		{
			// Walks the siblings from selectedNode to selectedNode2 and reports whether any of
			// them is an ancestor of n; it also stops if the siblings run out first.
			if (selectedNode != null) {
				Node n1 = this.selectedNode;
				while (true) {
					if (n1.isAncestorOf(n)) {
						return true;
					} else if (n1 == selectedNode2) {
						return false;
					} else {
						n1 = n1.getNextSibling();
						if (n1 == null) {
							break;
						}
					}
				}
			}

			return false;
		}

		public boolean isTextSelection()
		{
			return (markNode != null);
		}

		public void computePositions(Document doc, Node[] nodes, int[] offsets)
		{
			searchedNodes = nodes;
			searchedOffsets = offsets;
			// Every slot starts at -1, and slots that are never found keep that value, which the
			// canMove* tests treat as outside the selection.
			this.positions = new long[POSITION_COUNT];
			for (int i = 0; i < POSITION_COUNT; ++i) {
				positions[i] = -1;
			}

			// Counts only the non-null slots, so processNode can return the array as soon as the
			// last one is found.
			remainingSearches = 0;
			for (Node n : nodes) {
				if (n != null) {
					++remainingSearches;
				}
			}

			position = 0;
			Traversal.traverse(doc, this);
		}

		// Implementation of Traversal.Handler.

		@Override public Object processText(Text t)
		{
			return processNode(t, null, false);
		}

		@Override public Object processPI(ProcessingInstruction pi)
		{
			return processNode(pi, null, false);
		}

		@Override public Object processComment(Comment c)
		{
			return processNode(c, null, false);
		}

		@Override public Object enterElement(Element e)
		{
			return processNode(e, e, false);
		}

		@Override public Object leaveElement(Element e)
		{
			return processNode(e, e, true);
		}

		private Object processNode(Node n, Element e, boolean leaving)
		{
			// Numbering: a non-element node takes 1 + length + 1 positions, and entering and
			// leaving an element take one each. For example, entering the root yields 0 and text
			// "abc" starts at 1: BEFORE_NODE gives 1, offset 2 gives 1+1+2=4, AFTER_NODE gives
			// 1+5=6.
			long delta;
			int textLen = -1;

			if (e == null) {
				// Non element node: one position before, the text, one after.
				textLen = ((TextNode) n).getTextLength();
				delta = 1 + textLen + 1;

			} else {
				delta = 1;
			}

			for (int i = 0; i < POSITION_COUNT; ++i) {
				if (searchedNodes[i] == n) {
					int offset = searchedOffsets[i];

					switch (offset) {
					case Drop.BEFORE_NODE:
						positions[i] = this.position;
						--remainingSearches;
						// Clearing the slot stops a second match when the same element is met
						// again on leave.
						searchedNodes[i] = null;
						break;

					case Drop.AFTER_NODE:
						// For an element, AFTER_NODE resolves only on leave, so it points past the
						// element's end rather than its start.
						if (e == null || leaving) {
							positions[i] = this.position + delta;
							--remainingSearches;
							searchedNodes[i] = null;
						}
						break;

					default:
						// Offset inside TextNode.
						if (e == null) {
							// Offsets past the end are clamped, e.g. offset 9 in "abc" resolves as
							// offset 3.
							if (offset > textLen) {
								offset = textLen;
							}

							positions[i] = this.position + 1 + offset;
							--remainingSearches;
							searchedNodes[i] = null;
						}
						break;
					}

					if (remainingSearches == 0) {
						return positions;
					}
				}
			}

			// Nodes are counted even when nothing matched, keeping later positions on the same
			// scale.
			this.position += delta;
			return null;
		}

		private Node[] searchedNodes;
		private int[] searchedOffsets;
		private int remainingSearches;
		private long position;

		/**
		 * Read by canMoveInto, canMoveAfter and canMoveBefore after computePositions has run.
		 */
		public long[] positions;
	}

	private static boolean canDeleteSelection(DocumentView docView, Selection sel)
	{
		// A node selection takes precedence; a text selection counts only when mark and dot
		// differ, so a bare caret yields false.
		boolean canDelete = false;

		MarkManager markManager = docView.getMarkManager();
		NodeMark selected = markManager.getSelected();
		if (selected != null) {
			sel.selectedNode = selected.getNode();
			NodeMark selected2 = markManager.getSelected2();
			if (selected2 == null) {
				// With no second mark, the selection is the single node selected.
				selected2 = selected;
			}
			sel.selectedNode2 = selected2.getNode();

			ElementEditor editor = docView.getElementEditor();
			Element parent = sel.selectedNode.getParentElement();
			if (parent != null) {
				editor.editElement(parent);
				canDelete = editor.canDelete(sel.selectedNode, sel.selectedNode2);
			}

		} else {
			TextLocation dot = markManager.getDot();
			TextLocation mark = markManager.getMark();

			if (dot != null && mark != null) {
				sel.markNode = mark.getTextNode();
				sel.markOffset = mark.getOffset();
				sel.dotNode = dot.getTextNode();
				sel.dotOffset = dot.getOffset();

				if (sel.markNode != sel.dotNode ||
					sel.markOffset != sel.dotOffset) {
					TextEditor textEditor = docView.getTextEditor();
					canDelete = textEditor.canDelete
						(sel.markNode, sel.markOffset,
						 sel.dotNode, sel.dotOffset);
				}
			}
		}

		if (canDelete) {
			sel.normalize();
		}

		return canDelete;
	}

	private static String whereInto(Element parent, TextOffset to)
	{
		// Gives the parent's label for plain text and the node's own label otherwise; to is
		// non-null whenever parent is.
		if (parent != null) {
			TextNode text = to.text;
			if (text.getType() == Node.Type.TEXT) {
				return parent.getShortLabel();
			} else {
				return text.getShortLabel();
			}
		} else {
			return "";
		}
	}

	private static String whereAfter(Element parent, Node where)
	{
		// Labels the node that would precede the insertion point, or gives an empty string when
		// there is none.
		if (parent != null) {
			Node node1;

			if (where == null) {
				// At end of element.
				node1 = parent.getLastChild();
			} else {
				// Before where.
				node1 = where.getPreviousSibling();
			}

			if (node1 != null) {
				return node1.getShortLabel();
			}
		}

		return "";
	}

	private static String whereBefore(Element parent, Node where)
	{
		// Labels the node the data would be pasted in front of.
		if (parent != null && where != null) {
			return where.getShortLabel();
		} else {
			return "";
		}
	}

	private void drop(DocumentView docView, String s,
					  Element parent, TextOffset to, Node where,
					  boolean isMove)
	{
		// Marks and the document edit are both opened here, so the paste, the deletion and the
		// mark changes form one unit, with one undo entry described as "drop".
		MarkManager markManager = docView.getMarkManager();
		markManager.beginMark();

		Document doc = docView.getDocument();
		doc.beginEdit();

		if (isMove) {
			// If necessary, save current dot in markManager
			// under name NON_CURSOR_DOT_ID.

			prepareDeleteSelection(docView, markManager);
		}

		// Insert dropped data.

		Node[] result = null;

		// The paste target was computed against the unchanged tree, so the paste runs before the
		// deletion while those nodes and offsets still hold.
		ElementEditor editor = docView.getElementEditor();
		editor.editElement(parent);

		if (to != null) {
			result = editor.paste(to.text, to.offset, s);
		} else {
			result = editor.paste(where, s);
		}

		// Delete original selection.

		if (isMove) {
			// A failed deletion is reported, but the pasted data stays in place.
			if (!deleteSelection(docView, markManager, editor)) {
				docView.getCommandEnv().reportError
					("Cannot delete selection after pasting dropped data.");
			}

			// Delete dot saved by prepareDeleteSelection().

			markManager.remove(Drop.NON_CURSOR_DOT_ID);
		}

		doc.endEdit();
		docView.describeUndo(Msg.msg("drop"));

		Node newPosition = null;

		if (result != null) {
			// The first pasted node still attached to the document becomes the new selection; if
			// there is none, the target text node is used when it is still attached.
			for (int i = 0; i < result.length; ++i) {
				if (result[i].getDocument() != null) {
					newPosition = result[i];
					break;
				}
			}
		}

		if (newPosition == null) {
			if (to != null && to.text.getDocument() != null) {
				newPosition = to.text;
			}
		}

		// Old mark and second selection are dropped, so afterwards at most one node is selected
		// and the dot is placed inside it.
		markManager.remove("MARK");
		markManager.remove("SELECTED2");

		if (newPosition == null) {
			markManager.remove("SELECTED");
		} else {
			markManager.set("SELECTED", newPosition);

			docView.moveDotInto(newPosition);
		}

		markManager.endMark();
	}

	private static void prepareDeleteSelection(DocumentView docView, MarkManager markManager)
	{
		TextLocation dot = markManager.getDot();
		TextLocation mark = markManager.getMark();

		// Only a non-empty text selection saves its dot; for a node selection, deleteSelection
		// reads the selected marks instead.
		if (dot != null && mark != null) {
			if (mark.getTextNode() != dot.getTextNode() ||
				mark.getOffset() != dot.getOffset()) {
				markManager.add(NON_CURSOR_DOT_ID,
								dot.getTextNode(), dot.getOffset(), false);
			}
		}
	}

	private static boolean deleteSelection(DocumentView docView, MarkManager markManager,
										   ElementEditor editor)
	{
		// Marks are read again after the paste, so the node or text range deleted is the one the
		// marks hold at that point.
		NodeMark selected = markManager.getSelected();
		if (selected != null) {
			Node selectedNode = selected.getNode();
			NodeMark selected2 = markManager.getSelected2();
			if (selected2 == null) {
				selected2 = selected;
			}
			Node selectedNode2 = selected2.getNode();

			Element parent = selectedNode.getParentElement();
			if (parent != null) {
				editor.setEditedElement(parent);
				if (editor.canDelete(selectedNode, selectedNode2)) {
					editor.delete(selectedNode, selectedNode2);
					return true;
				}
			}

		} else {
			// The saved dot is used rather than the live one, so the deleted text range ends where
			// the selection ended before the paste.
			TextLocation dot = (TextLocation) markManager.get(NON_CURSOR_DOT_ID);
			TextLocation mark = markManager.getMark();

			if (dot != null && mark != null) {
				if (mark.getTextNode() != dot.getTextNode() ||
					mark.getOffset() != dot.getOffset()) {
					TextEditor textEditor = docView.getTextEditor();

					if (textEditor.canDelete(mark, dot)) {
						textEditor.delete(mark, dot);
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Slot indexes shared by the nodes, offsets and positions arrays.
	 */
	private static final int MARK_POS = 0;
	private static final int DOT_POS = 1;
	private static final int INTO_POS = 2;
	private static final int AFTER_POS = 3;
	private static final int BEFORE_POS = 4;

	private static final int POSITION_COUNT = 5;

	/**
	 * Negative so they cannot clash with real text offsets, which are zero or more.
	 */
	private static final int BEFORE_NODE = -1;
	private static final int AFTER_NODE = -2;

	/**
	 * Mark name under which prepareDeleteSelection saves the dot; drop removes it after a move.
	 */
	private static final String NON_CURSOR_DOT_ID = "DROP_NON_CURSOR_DOT";
}
