package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styled.Styleable;
import com.obdelio.xmledit.styled.Styled;

import java.awt.Dimension;
import java.awt.Graphics;

/**
 * A labeled <code>Styled</code> surrounded by possible other
 * <code>Styled</code>'s that play the role of labels. A label may be placed at
 * the start of the content box or at its end. Place
 * <code>Integer.MAX_VALUE</code> in a <code>LabeledItem</code>'s start label
 * offset or end label offset to automatically "fill" the left (resp. right)
 * margin of its item (the <code>LabeledItem</code> must have a fixed width for
 * this to be of any use).
 * 
 * <p>
 * Does not support <code>Style.firstLineIndent</code>.
 */
public class LabeledItem extends GadgetContainer
		implements Styleable, TextLines {
	/**
	 * <code>Integer.MAX_VALUE</code>.
	 */
	public static final int FILL = Integer.MAX_VALUE;

	protected Style style;
	protected short marginTop;
	protected short marginBottom;

	/**
	 * Both offsets are -1 when the matching label is absent. They also fix the child order, which
	 * is always [start label] item [end label], so every index lookup depends on them.
	 */
	protected int startLabelOffset = -1;
	protected int endLabelOffset = -1;

	/**
	 * Creates a <code>LabeledItem</code>. Sets
	 * <code>style=Box.DEFAULT_STYLE</code>.
	 */
	public LabeledItem() {
		this(Box.DEFAULT_STYLE);
	}

	/**
	 * Creates a <code>LabeledItem</code>. Calls <code>setStyle(style)</code>.
	 */
	public LabeledItem(Style style) {
		setStyle(style);
	}

	public void setStyle(Style style) {
		this.style = style;

		// These must be included in the list of reasons why a <code>refresh</code>
		// is necessary.
		marginTop = 0;
		// These margins are copied from the item at each layout, not from this style.
		marginBottom = 0;
	}

	public Style getStyle() {
		return style;
	}

	/**
	 * Always returns <code>true</code>.
	 */
	public boolean hasDynamicVerticalMargins() {
		return true;
	}

	public int getMarginTop() {
		return marginTop;
	}

	public int getMarginBottom() {
		return marginBottom;
	}

	/**
	 * Sets the start label gadget of this <code>LabeledItem</code>.
	 *
	 * @param startLabel     start label.
	 * @param startLabelOffs horizontal offset separating the end of the start
	 *                       label from the start of the item. Negative values
	 *                       are replaced by <code>0</code>. May be
	 *                       <code>FILL</code>.
	 */
	public void setStartLabel(Gadget startLabel, int startLabelOffs) {
		// Removing child 0 here also resets startLabelOffset to -1 through the removeChild
		// override, so a null startLabel leaves the item without a start label.
		if (startLabelOffset >= 0)
			removeChild(0);

		if (startLabel != null) {
			insertChild(0, startLabel);

			if (startLabelOffs < 0)
				startLabelOffs = 0;
			startLabelOffset = startLabelOffs;
		}
	}

	/**
	 * Returns the start label gadget of this <code>LabeledItem</code>.
	 */
	public Gadget getStartLabel() {
		return (startLabelOffset < 0) ? null : children[0];
	}

	/**
	 * Returns the start label offset of this <code>LabeledItem</code>.
	 *
	 * @return offset <code>&gt;= 0</code>. <code>-1</code>
	 *         when there is no start label.
	 */
	public int getStartLabelOffset() {
		return startLabelOffset;
	}

	/**
	 * Sets the item gadget of this <code>LabeledItem</code>. Removes the current
	 * item gadget if any, then makes *item* the item gadget unless
	 * *item* is <code>null</code>.
	 */
	public void setItem(Gadget item) {
		Gadget currentItem = getItem();
		if (currentItem != null)
			removeChild(currentItem);

		if (item != null) {
			// The item goes after the start label, if any, and before the end label, which is
			// always the last child.
			insertChild((startLabelOffset < 0) ? 0 : 1, item);
		}
	}

	/**
	 * Returns the item gadget of this <code>LabeledItem</code>.
	 */
	public Gadget getItem() {
		// The item is absent when the children are only the labels, e.g. with both labels set, two
		// children means no item.
		if (startLabelOffset < 0) {
			if (endLabelOffset < 0)
				return (children.length > 0) ? children[0] : null;
			else
				return (children.length > 1) ? children[0] : null;
		} else {
			if (endLabelOffset < 0)
				return (children.length > 1) ? children[1] : null;
			else
				return (children.length > 2) ? children[1] : null;
		}
	}

	/**
	 * Sets the end label gadget of this <code>LabeledItem</code>.
	 *
	 * @param endLabel     end label.
	 * @param endLabelOffs horizontal offset separating the start of the end label
	 *                     from the end of the item. Negative values are
	 *                     replaced by <code>0</code>. May be
	 *                     <code>FILL</code>.
	 */
	public void setEndLabel(Gadget endLabel, int endLabelOffs) {
		// The end label is always the last child. Removing it also resets endLabelOffset to -1.
		if (endLabelOffset >= 0)
			removeChild(children.length - 1);

		if (endLabel != null) {
			addChild(endLabel);

			if (endLabelOffs < 0)
				endLabelOffs = 0;
			endLabelOffset = endLabelOffs;
		}
	}

	/**
	 * Returns the end label gadget of this <code>LabeledItem</code>.
	 */
	public Gadget getEndLabel() {
		return (endLabelOffset < 0) ? null : children[children.length - 1];
	}

	/**
	 * Returns the end label offset of this <code>LabeledItem</code>.
	 *
	 * @return offset <code>&gt;= 0</code>. <code>-1</code>
	 *         when there is no end label.
	 */
	public int getEndLabelOffset() {
		return endLabelOffset;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * <p>
	 * Updates <code>startLabelOffset</code> and <code>endLabelOffset</code>.
	 */
	public void removeChild(int index) {
		// The offset is cleared before super.removeChild because the end-label test compares
		// against children.length as it was before removal.
		if ((index == 0) && (startLabelOffset >= 0))
			startLabelOffset = -1;
		else if ((index == children.length - 1) && (endLabelOffset >= 0))
			endLabelOffset = -1;

		super.removeChild(index);
	}

	/**
	 * Relayouts this <code>LabeledItem</code>, then either repaints it when its
	 * geometry is unchanged or asks its parent to relayout it.
	 */
	public void refresh() {
		// Geometry, baselines and margins are all compared after the relayout, since a change to
		// any of them affects the parent's layout. If none changed, a repaint is enough.
		int oldWidth = width;
		int oldHeight = height;
		int oldFirstBaseLine = getFirstBaseLine();
		int oldLastBaseLine = getLastBaseLine();
		short oldMarginTop = marginTop;
		short oldMarginBottom = marginBottom;

		relayout(true);

		if ((width == oldWidth) && (height == oldHeight)
				&& (getFirstBaseLine() == oldFirstBaseLine)
				&& (getLastBaseLine() == oldLastBaseLine)
				&& (marginTop == oldMarginTop) && (marginBottom == oldMarginBottom)) {
			repaint(0, 0, width, height, true);
		} else if (parent != null) {
			parent.paintRelayout(this, oldWidth, oldHeight, Side.NONE, -1);
		}
	}

	public void layout(int maxWidth, int maxHeight, boolean full) {
		Gadget startLabel = getStartLabel();
		Gadget item = getItem();
		Gadget endLabel = getEndLabel();

		// First, layout all children: the labels freely, the item taking into
		// account its margins.

		for (Gadget child : children) {
			if (full) {
				if (child == item) {
					Style itemStyle = ((Styled) child).getStyle();
					int reducedWidth;
					// Only positive margins are subtracted. Negative margins mean "auto" (see the
					// item.x computation below). Example: maxWidth 200, margins 20 and 30 gives
					// 150, never less than 1.
					if (maxWidth > 0) {
						reducedWidth = maxWidth;
						if (itemStyle.marginLeft > 0)
							reducedWidth -= itemStyle.marginLeft;
						if (itemStyle.marginRight > 0)
							reducedWidth -= itemStyle.marginRight;
						if (reducedWidth <= 0)
							reducedWidth = 1;
					} else {
						reducedWidth = -1;
					}

					child.layout(reducedWidth, -1, true);
				} else {
					child.layout(-1, -1, true);
				}
			}

			// Positions are reset because the alignment steps below only add offsets to y.
			child.y = 0;
			child.x = 0;
		}

		// "Virtual" item (allows <code>item == null</code> in the code below).
		if (item == null) {
			// A 1x1 item with both margins -1, centered, so the labels still have an anchor.
			item = new Box() {
				protected void layoutContent(int maxWidth, int maxHeight,
						boolean layoutChildren) {

					this.height = 1;
					this.width = 1;
				}

				protected void paintContent(Graphics g) {
				}
			};

			Style itemStyle = new Style();
			itemStyle.marginRight = -1;
			itemStyle.marginLeft = -1;

			((Box) item).setStyle(itemStyle);
			item.layout(-1, -1, false);
		}

		// Second, compute the width of this <code>LabeledItem</code> and the
		// horizontal position of the item.

		Styled styledItem = (Styled) item;
		Style itemStyle = styledItem.getStyle();

		width = item.width;
		if (itemStyle.marginLeft > 0)
			width += itemStyle.marginLeft;
		if (itemStyle.marginRight > 0)
			width += itemStyle.marginRight;
		if ((maxWidth > 0) && (width < maxWidth))
			width = maxWidth;

		if (width == 0)
			width = 1;

		// A non-negative marginLeft anchors the item on the left, otherwise marginRight anchors it
		// on the right, otherwise it is centered. Example: width 200, item width 100, both margins
		// -1 gives x=50.
		if (itemStyle.marginLeft >= 0) {
			item.x = itemStyle.marginLeft;
		} else if (itemStyle.marginRight >= 0) {
			item.x = width - (item.width + itemStyle.marginRight);
		} else {
			item.x = (width - item.width) / 2;
		}

		// Horizontal position of the labels, depending on the direction of
		// the item.

		if (startLabel != null) {
			if (itemStyle.direction == Style.Direction.LTR) {
				// FILL puts the start label at the left edge of the left margin. Example:
				// marginLeft 40 and label width 15 give item.x=40 and label x=0. A label wider
				// than the margin ends up touching the item.
				if (startLabelOffset == FILL) {
					startLabel.x = item.x - Math.max(itemStyle.marginLeft,
							startLabel.width);
				} else {
					startLabel.x = item.x - (startLabel.width + startLabelOffset);
				}
			} else {
				if (startLabelOffset == FILL) {
					// In RTL the start label sits to the right of the item. With FILL it is
					// right-aligned in the right margin.
					startLabel.x = (item.x + item.width)
							+ Math.max(itemStyle.marginRight, startLabel.width)
							- startLabel.width;
				} else {
					startLabel.x = (item.x + item.width) + startLabelOffset;
				}
			}
		}

		if (endLabel != null) {
			if (itemStyle.direction == Style.Direction.LTR) {
				if (endLabelOffset == FILL) {
					// FILL right-aligns the end label in the right margin. A label wider than the
					// margin starts right at the item's end.
					endLabel.x = (item.x + item.width)
							+ Math.max(itemStyle.marginRight, endLabel.width)
							- endLabel.width;
				} else {
					endLabel.x = (item.x + item.width) + endLabelOffset;
				}
			} else {
				if (endLabelOffset == FILL) {
					endLabel.x = item.x - Math.max(itemStyle.marginLeft, endLabel.width);
				} else {
					endLabel.x = item.x - (endLabel.width + endLabelOffset);
				}
			}
		}

		// Vertically align the labels with the baselines of the item,
		// moving the item down when needed.

		if (startLabel != null) {
			// Labels that are not TextLines use their height as baseline, which aligns their
			// bottom with the item's baseline. An item that is not TextLines leaves the start
			// label at y=0.
			int itemBaseLine = -1;
			if (item instanceof TextLines)
				itemBaseLine = ((TextLines) item).getFirstBaseLine();

			int startLabelBaseLine = -1;
			if (startLabel instanceof TextLines)
				startLabelBaseLine = ((TextLines) startLabel).getFirstBaseLine();
			else
				startLabelBaseLine = startLabel.height;

			if ((itemBaseLine >= 0) && (startLabelBaseLine >= 0)) {
				if (itemBaseLine > startLabelBaseLine)
					startLabel.y = itemBaseLine - startLabelBaseLine;
				else
					item.y = startLabelBaseLine - itemBaseLine;
			}
		}

		if (endLabel != null) {
			boolean endLabelRepositioned = false;

			if (item instanceof TextLines) {
				int itemLastBaseLine = ((TextLines) item).getLastBaseLine();

				int endLabelBaseLine = -1;
				if (endLabel instanceof TextLines)
					endLabelBaseLine = ((TextLines) endLabel).getFirstBaseLine();
				else
					endLabelBaseLine = endLabel.height;

				if ((itemLastBaseLine >= 0) && (endLabelBaseLine >= 0)) {
					// Adds item.y because aligning the start label may already have moved the item
					// down.
					itemLastBaseLine += item.y;

					if (itemLastBaseLine > endLabelBaseLine) {
						endLabel.y = itemLastBaseLine - endLabelBaseLine;
					} else {
						// Moving the item down also moves the start label, so the start label
						// alignment done above is kept.
						item.y += (endLabelBaseLine - itemLastBaseLine);

						if (startLabel != null)
							startLabel.y += (endLabelBaseLine - itemLastBaseLine);
					}

					endLabelRepositioned = true;
				}
			}

			// When no baselines are available, the bottom of the end label is aligned with the
			// bottom of the item.
			if (!endLabelRepositioned) {
				int itemBottomMargin = item.y + item.height;
				if (itemBottomMargin > endLabel.height) {
					endLabel.y = itemBottomMargin - endLabel.height;
				} else {
					item.y += (endLabel.height - itemBottomMargin);

					if (startLabel != null)
						startLabel.y += (endLabel.height - itemBottomMargin);
				}
			}
		}

		// Compute height of this <code>LabeledItem</code>.

		height = item.y + item.height;
		if ((startLabel != null) && ((startLabel.y + startLabel.height) > height))
			height = startLabel.y + startLabel.height;
		if ((endLabel != null) && ((endLabel.y + endLabel.height) > height))
			height = endLabel.y + endLabel.height;
		if (height == 0)
			height = 1;

		// Our vertical margins are those of the item.

		{
			int currMarginTop = ((Styled) item).getMarginTop();
			int currMarginBottom = ((Styled) item).getMarginBottom();

			// Clamps to Short.MAX_VALUE because the margins are stored as shorts.
			marginTop = (short) ((currMarginTop > Short.MAX_VALUE) ? Short.MAX_VALUE
					: currMarginTop);
			marginBottom = (short) ((currMarginBottom > Short.MAX_VALUE) ? Short.MAX_VALUE
					: currMarginBottom);
		}
	}

	public void getSizeConstraints(Gadget child, Dimension sizeConstraints) {
		if ((child == getItem()) && (parent != null)) {
			parent.getSizeConstraints(this, sizeConstraints);

			// Only the item is width-constrained, reduced by its positive margins exactly as in
			// layout. Labels get no constraint.
			sizeConstraints.height = -1;

			// The item's horizontal margins are taken from the width constraint.

			if (sizeConstraints.width > 0) {
				Style itemStyle = ((Styled) child).getStyle();
				if (itemStyle.marginLeft > 0)
					sizeConstraints.width -= itemStyle.marginLeft;
				if (itemStyle.marginRight > 0)
					sizeConstraints.width -= itemStyle.marginRight;
				if (sizeConstraints.width <= 0)
					sizeConstraints.width = 1;
			}
		} else {
			sizeConstraints.width = -1;
			sizeConstraints.height = -1;
		}
	}

	public void paintRelayout(Gadget child, int oldWidth, int oldHeight, Side side,
			int heightVariation) {
		Styled styledChild = (Styled) child;
		// A child whose margins are dynamic always needs a full relayout, because the item's
		// margins become this gadget's margins.
		if (styledChild.hasDynamicVerticalMargins()) {
			doPaintRelayout(child, oldWidth, oldHeight, side, heightVariation);
		} else {
			Style style;
			// Fast path: only the item's bottom moved, its x depends only on marginLeft, and there
			// is no end label whose vertical position would depend on the item.
			if ((side == Side.BOTTOM) && (child == getItem())
					&& ((style = styledChild.getStyle()).marginLeft >= 0)
					&& (getEndLabel() == null)) {
				// Only the bottom side of the item changed: recompute our
				// height without a full relayout.

				Gadget startLabel = getStartLabel();

				int oldHeight_ = height;

				height = child.y + child.height;
				if ((startLabel != null)
						&& ((startLabel.y + startLabel.height) > height))
					height = startLabel.y + startLabel.height;
				if (height == 0)
					height = 1;

				// Keeps this gadget's bottom before the change, so the parent receives how far
				// this gadget's bottom moved relative to it.
				int oldBottom = oldHeight_;
				if (parent != null) {
					parent.paintRelayout(this, width, oldHeight_, Side.BOTTOM, height
							- oldBottom);
				}
			} else {
				doPaintRelayout(child, oldWidth, oldHeight, side, heightVariation);
			}
		}
	}

	protected void doPaintRelayout(Gadget child, int oldWidth, int oldHeight, Side side,
			int heightVariation) {

		int oldWidth_ = width;
		int oldHeight_ = height;
		int oldFirstBaseLine = getFirstBaseLine();
		int oldLastBaseLine = getLastBaseLine();
		short oldMarginTop = marginTop;
		short oldMarginBottom = marginBottom;

		relayout(false);

		if ((width == oldWidth_) && (height == oldHeight_)
				&& (getFirstBaseLine() == oldFirstBaseLine)
				&& (getLastBaseLine() == oldLastBaseLine)
				&& (marginTop == oldMarginTop) && (marginBottom == oldMarginBottom)) {
			repaint(0, 0, width, height, true);
		} else if (parent != null) {
			parent.paintRelayout(this, oldWidth_, oldHeight_, Side.NONE, -1);
		}
	}

	public int getFirstBaseLine() {
		Gadget item = getItem();

		if ((item != null) && (item instanceof TextLines)) {
			int baseLine = ((TextLines) item).getFirstBaseLine();
			// The baseline is returned relative to this gadget. It is -1 when the item has none.
			return (baseLine < 0) ? -1 : item.y + baseLine;
		} else {
			return -1;
		}
	}

	public int getLastBaseLine() {
		Gadget item = getItem();

		if ((item != null) && (item instanceof TextLines)) {
			int baseLine = ((TextLines) item).getLastBaseLine();
			return (baseLine < 0) ? -1 : (item.y + baseLine);
		} else {
			return -1;
		}
	}
}
