/*
 * Merges a block with a neighbouring block when the caret is at the block's start (backwards) or
 * end (forwards). prepare chooses joinElement and asks the text editor whether it can be joined.
 * doExecute relies on that prepare, performs the join inside a mark batch, puts the caret back at
 * the seam and then clears joinElement.
 */
package com.obdelio.xmleditapp.cmd.edit;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.PositionToTextOffset;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.edit.TextOffset;
import com.obdelio.xmledit.edit.TextOffsetToPosition;
import com.obdelio.xmledit.view.DocumentView;

/**
 * A parametrized command.
 */
public class JoinBlock extends CommandBase {
	public JoinBlock() {
		super(false, true);
	}
	
	/*
	 * @param param
	 * "backwards"
	 */
	@Override
	public boolean prepare(DocumentView view, String param, int x, int y) {
		joinElement = null;

		// isBackwards is protected so that a subclass can choose the direction in another way.
		boolean backwards = isBackwards(view, param);

		Element block = BlockList.findBlock(view, position, 
			backwards ? 4 : 0);

		// findBlock fills the one-slot position array; a null entry means the caret is at neither
		// the start nor the end of the block.
		if (block == null || position[0] == null) {
			return false;
		}

		if (position[0] == BlockList.Position.START && backwards) {
			joinElement = block;
		} else if (position[0] == BlockList.Position.END && !backwards) {
			// Only an immediately following element sibling can be joined; any other node type
			// there blocks the join.
			Node next = block.getNextSibling();
			if (next != null && next.getType() == Node.Type.ELEMENT) {
				joinElement = (Element) next;
			}
		}

		if (joinElement == null) {
			return false;
		}

		return view.getTextEditor().canJoin(joinElement);
	}

	protected boolean isBackwards(DocumentView view, String param) {
		return "backwards".equals(param);
	}

	@Override
	public CommandResult doExecute(DocumentView view, String param, int x, 
		int y) {

		MarkManager mman = view.getMarkManager();

		/*
		 * Keep caret position (dot).
		 */

		long dotPos = -1;
		TextLocation dot = mman.getDot();

		if (dot != null) {
			TextNode text = (TextNode) Traversal.traverse(joinElement, 
				Traversal.textNodeFinder);

			if (text != null) {
				// Records the absolute position of offset 0 in joinElement's first text node,
				// which is the future seam, before the join changes the tree.
				dotPos = textOffsetToPos.get(text, 0, false);
			}
		}

		/*
		 * Join the two Element's.
		 */

		mman.beginMark();

		Node addedFirstNode = view.getTextEditor().join(joinElement);

		view.describeUndo(Msg.msg("JB.join"));

		// A caret at the join point, nothing selected, so that Enter splits there again.
		mman.remove("SELECTED");

		if (dotPos >= 0) {
			// Maps the recorded position back to a text offset after the join; if that fails, or
			// no position was recorded, the dot goes into the first node added by the join.
			TextOffset to = posToTextOffset.get(view.getDocument(), dotPos, false);

			if (to != null) {
				dot.moveTo(to.text, to.offset);
			} else {
				view.moveDotInto(addedFirstNode);
			}
		} else {
			view.moveDotInto(addedFirstNode);
		}

		mman.endMark();

		/*
		 * Done.
		 */

		joinElement = null;

		return CommandResult.DONE;
	}

	private Element joinElement;
	/**
	 * A one-element array that findBlock fills as an out parameter.
	 */
	private BlockList.Position[] position = new BlockList.Position[1];

	private TextOffsetToPosition textOffsetToPos = new TextOffsetToPosition();
	private PositionToTextOffset posToTextOffset = new PositionToTextOffset();
}
