/*
 * Lays out a form made of fields. Each field owns up to three runs of child gadgets: a left, a
 * middle and a right part, shown as columns. The runs sit next to each other in the container's
 * child array. Fields are added and removed only through the field methods, which insert or delete
 * children at the right place and shift the stored index ranges of every later field; direct child
 * edits throw. Layout first lays out each child in a third of the width. It then measures each
 * column as its widest cell and chooses one row per field, two rows per field, or one row per
 * part, depending on wrapRows and the width. Finally it stacks the rows using each child's
 * vertical-align style. Row bounds go through a RowList that horizontalLayout fills and
 * verticalLayout reads.
 */
package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styled.Styled;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;

public class Form extends TextLineContainerBox
{
    /**
     * Holds the inclusive child-index ranges of one field's left, middle and right parts; -1 at
     * both ends marks an absent part. The parts of one field are always contiguous and in left,
     * middle, right order, because doInsertField inserts them back to back.
     */
    public static final class Field
    {
        /**
         * Key for indexOfField, which compares it by reference identity.
         */
        private Object id;
        private int leftFirst, leftLast;
        private int middleFirst, middleLast;
        private int rightFirst, rightLast;

        public Field(Object id)
        {
            this.id = id;
            leftLast = -1;
            leftFirst = -1;
            middleLast = -1;
            middleFirst = -1;
            rightLast = -1;
            rightFirst = -1;
        }

        public Object getId()
        {
            return id;
        }

        public int getLeftFirst()
        {
            return leftFirst;
        }

        public int getLeftLast()
        {
            return leftLast;
        }

        public int getMiddleFirst()
        {
            return middleFirst;
        }

        public int getMiddleLast()
        {
            return middleLast;
        }

        public int getRightFirst()
        {
            return rightFirst;
        }

        public int getRightLast()
        {
            return rightLast;
        }
    }

    /**
     * Kept in the same order as the children the fields own. Every insert or remove assigns a new
     * array, so an array got earlier from getFields does not follow later changes. Its Field
     * objects are still shared, though, and their indexes are shifted in place.
     */
    protected Field[] fields = new Field[0];

    /**
     * When false, each field stays on a single row however wide it is.
     */
    protected boolean wrapRows = true;

    /**
     * Inclusive child-index range laid out as one horizontal row.
     */
    private static final class Row
    {
        public int first = -1, last = -1;
    }

    /**
     * Growable list whose slots are preallocated Row objects, reused by appendRow instead of
     * allocating a Row per call.
     */
    private static final class RowList
    {
        public int size;
        public Row[] list;
        /**
         * If more than this many rows were in use, removeAll keeps only this many slots.
         */
        private static final int CAPACITY_LIMIT = 20;

        public RowList()
        {
            size = 0;
            list = new Row[0];
        }

        public void appendRow(int first, int last)
        {
            // Capacity grows 0, 5, 10, 20 and so on. Every new slot gets a Row so the reuse below
            // needs no null check.
            if (this.size + 1 > list.length) {
                // Grow.
                int newCapacity = Math.max(5, 2 * list.length);
                Row[] newRows = new Row[newCapacity];
                if (this.size > 0) {
                    System.arraycopy(list, 0, newRows, 0, this.size);
                }

                for (int k = this.size; k < newCapacity; k++) {
                    newRows[k] = new Row();
                }

                list = newRows;
            }

            Row row = list[this.size++];
            row.first = first;
            row.last = last;
        }

        public void removeAll()
        {
            if (this.size > CAPACITY_LIMIT) {
                // Trim.
                Row[] rows = new Row[CAPACITY_LIMIT];
                System.arraycopy(list, 0, rows, 0, CAPACITY_LIMIT);
                list = rows;
            }

            size = 0;
        }
    }


    public Form()
    {
        // NOP
    }

    public Form(Style style)
    {
        super(style);
    }

    public void setWrapRows(boolean wrapRows)
    {
        this.wrapRows = wrapRows;
    }

    public boolean getWrapRows()
    {
        return wrapRows;
    }

    /*
     * These methods should not be called by users of this class.
     * Calling them will result in a RuntimeException.
     * Use insertField/removeField instead.
     */

    @Override public
    void insertChild(int index, Gadget child)
    {
        throw new RuntimeException("use insertField");
    }

    @Override public
    void removeChild(int index)
    {
        throw new RuntimeException("use removeField");
    }

    @Override public
    void replaceChild(int index, Gadget child)
    {
        throw new RuntimeException("use removeField and insertField");
    }

    /**
     * Calls the parent's insertion and bypasses the overriding method that throws; only the field
     * methods use it, so field ranges stay in step with the children.
     */
    private void doInsertChild(int index, Gadget child)
    {
        super.insertChild(index, child);
    }

    private void doRemoveChild(int index)
    {
        super.removeChild(index);
    }

    /**
     * Appends after all existing fields, so the new children go at the end of the child array.
     */
    public void addField(Object id, Gadget[] leftGadgets,
                         Gadget[] middleGadgets, Gadget[] rightGadgets)
    {
        doInsertField(fields.length, id, leftGadgets, middleGadgets, rightGadgets);
    }

    public void insertField(int index, Object id,
                            Gadget[] leftGadgets,
                            Gadget[] middleGadgets,
                            Gadget[] rightGadgets)
    {
        doInsertField(index, id, leftGadgets, middleGadgets, rightGadgets);
    }

    /**
     * Elements are cast to Gadget one at a time, so a non-Gadget element throws a
     * ClassCastException.
     */
    protected void doInsertField(int index, Object id,
                                 Object[] leftGadgets,
                                 Object[] middleGadgets,
                                 Object[] rightGadgets)
    {
        // When index equals the field count, the new children go after all children. Otherwise
        // they go at the first child of the field now at index, which moves down one slot. For
        // example, a neighbor with no left part and middle part starting at 4 gives position 4.
        int position = children.length;
        if (index < fields.length) {
            Field neighbor = fields[index];
            if (neighbor.leftFirst >= 0) {
                position = neighbor.leftFirst;
            }
            else if (neighbor.middleFirst >= 0) {
                position = neighbor.middleFirst;
            }
            else if (neighbor.rightFirst >= 0) {
                position = neighbor.rightFirst;
            }
        }

        Field field = new Field(id);

        // next is the insertion point. Each insert moves later children up by one, so the parts
        // land in left, middle, right order.
        int next = position;
        if (leftGadgets != null && leftGadgets.length > 0) {
            field.leftFirst = next;
            for (int k = 0; k < leftGadgets.length; k++) {
                doInsertChild(next, (Gadget)leftGadgets[k]);
                ++next;
            }
            // Example: position 3 with two left gadgets gives leftFirst 3, leftLast 4 and next 5.
            field.leftLast = next-1;
        }

        if (middleGadgets != null && middleGadgets.length > 0) {
            field.middleFirst = next;
            for (int k = 0; k < middleGadgets.length; k++) {
                doInsertChild(next, (Gadget)middleGadgets[k]);
                ++next;
            }
            field.middleLast = next-1;
        }

        if (rightGadgets != null && rightGadgets.length > 0) {
            field.rightFirst = next;
            for (int k = 0; k < rightGadgets.length; k++) {
                doInsertChild(next, (Gadget)rightGadgets[k]);
                ++next;
            }
            field.rightLast = next-1;
        }

        // A field with no gadget in any part is not recorded.
        int inserted = next - position;
        if (inserted == 0) {
            return;
        }

        Field[] newFields = new Field[fields.length + 1];
        if (index > 0) {
            System.arraycopy(fields, 0, newFields, 0, index);
        }
        // Fields from index onward had their children moved up by inserted, so their ranges are
        // shifted by the same amount. Example: inserting 3 children before a field whose middle
        // part was 4..5 makes it 7..8.
        int tailCount = fields.length - index;
        if (tailCount > 0) {
            System.arraycopy(fields, index, newFields, index+1, tailCount);
            // Shift field[index+1] .. field[fields.length] children.
            for (int j = index+1; j < newFields.length; j++) {
                Field shifted = newFields[j];
                if (shifted.leftFirst >= 0) {
                    shifted.leftFirst += inserted;
                    shifted.leftLast += inserted;
                }
                if (shifted.middleFirst >= 0) {
                    shifted.middleFirst += inserted;
                    shifted.middleLast += inserted;
                }
                if (shifted.rightFirst >= 0) {
                    shifted.rightFirst += inserted;
                    shifted.rightLast += inserted;
                }
            }
        }
        newFields[index] = field;
        fields = newFields;
    }

    public boolean removeField(Object id)
    {
        int index = indexOfField(id);
        if (index < 0) {
            return false;
        }

        removeField(index);
        return true;
    }

    /**
     * Removes children from the highest index down: right, then middle, then left. Each removal
     * leaves the lower indexes of the same field unchanged. Afterwards every later field's ranges
     * are shifted down by the count removed.
     */
    public void removeField(int index)
    {
        Field field = fields[index];

        // lastChild ends as the top of the highest non-empty part and firstChild as the bottom of
        // the lowest, so because the parts are contiguous their span is the count removed.
        // Example: left 2..2 and middle 3..4 give 4 - 2 + 1 = 3.
        int lastChild = -1;
        int firstChild = -1;
        // Remove children in reverse order.
        if (field.rightLast >= 0) {
            lastChild = field.rightLast;
            firstChild = field.rightFirst;
            for (int k = field.rightLast; k >= field.rightFirst; k--) {
                doRemoveChild(k);
            }
        }
        if (field.middleLast >= 0) {
            if (lastChild < 0) {
                lastChild = field.middleLast;
            }
            firstChild = field.middleFirst;
            for (int k = field.middleLast; k >= field.middleFirst; k--) {
                doRemoveChild(k);
            }
        }
        if (field.leftLast >= 0) {
            if (lastChild < 0) {
                lastChild = field.leftLast;
            }
            firstChild = field.leftFirst;
            for (int k = field.leftLast; k >= field.leftFirst; k--) {
                doRemoveChild(k);
            }
        }

        int removed = lastChild - firstChild + 1;
        if (removed == 0) {
            return;
        }

        // The removed field's slot is dropped and the fields after it move down one place.
        Field[] newFields = new Field[fields.length - 1];
        if (index > 0) {
            System.arraycopy(fields, 0, newFields, 0, index);
        }
        int tailIndex = index + 1; // After removed field.
        int tailCount = fields.length - tailIndex;
        if (tailCount > 0) {
            System.arraycopy(fields, tailIndex, newFields, index, tailCount);
            // Shift field[index] .. field[fields.length-1] children.
            for (int j = index; j < newFields.length; j++) {
                Field shifted = newFields[j];
                if (shifted.leftFirst >= 0) {
                    shifted.leftFirst -= removed;
                    shifted.leftLast -= removed;
                }
                if (shifted.middleFirst >= 0) {
                    shifted.middleFirst -= removed;
                    shifted.middleLast -= removed;
                }
                if (shifted.rightFirst >= 0) {
                    shifted.rightFirst -= removed;
                    shifted.rightLast -= removed;
                }
            }
        }
        fields = newFields;
    }

    /**
     * Returns the form's own array rather than a copy.
     */
    public Field[] getFields()
    {
        return fields;
    }

    public int getFieldCount()
    {
        return fields.length;
    }

    public Field getField(Object id)
    {
        int index = indexOfField(id);
        return (index < 0) ? null : fields[index];
    }

    /**
     * Linear search using ==, so an equal but distinct id object is not found; returns -1 when
     * absent.
     */
    public int indexOfField(Object id)
    {
        for (int index = 0, length = fields.length; index < length; index++) {
            if (fields[index].id == id) {
                return index;
            }
        }

        return -1;
    }

    public Field getField(int index)
    {
        return fields[index];
    }

    public boolean hasField(Object id)
    {
        return indexOfField(id) >= 0;
    }

    /**
     * Children are laid out first because their sizes feed the column widths and row heights.
     */
    @Override protected
    void layoutContent(int maxWidth, int maxHeight, boolean layoutChildren)
    {
        if (layoutChildren) {
            layoutChildren(maxWidth);
        }

        // The space width becomes the gap between columns. The leading is the extra space added
        // between rows. Example: font height 15 with lineHeight 1.2 gives (int)(18.0 + 0.5) = 18;
        // with ascent 12 and descent 3 the leading is 18 - 15 = 3.
        FontMetrics fontMetrics = getFontMetrics(style.fontSpec.font);
        int charWidth = fontMetrics.charWidth(' ');

        int lineHeight = (int) (0.5 + fontMetrics.getHeight() * style.lineHeight);
        int ascent = fontMetrics.getAscent();
        int descent = fontMetrics.getDescent();
        int leading = lineHeight - (ascent + descent);

        // A fresh list is built on each layout.
        RowList list = new RowList();
        horizontalLayout(maxWidth, charWidth, list);
        verticalLayout(list.list, list.size, leading, ascent, descent);
    }

    /**
     * Gives each child a third of maxWidth, less its positive horizontal margins, at least 1, with
     * height -1. A maxWidth of 0 or less is passed through unchanged. Example: maxWidth 300 with
     * margins 5 and 10 gives 100 - 15 = 85.
     */
    private void layoutChildren(int maxWidth)
    {
        if (maxWidth > 0) {
            maxWidth /= 3;
            if (maxWidth <= 0) {
                maxWidth = 1;
            }
        }

        for (Gadget gadget: children) {
            int childWidth = maxWidth;
            if (childWidth > 0) {
                // Only the horizontal margins are subtracted.
                Style style = ((Styled)gadget).getStyle();
                if (style.marginLeft > 0) {
                    childWidth -= style.marginLeft;
                }
                if (style.marginRight > 0) {
                    childWidth -= style.marginRight;
                }
                if (childWidth <= 0) {
                    childWidth = 1;
                }
            }
            gadget.layout(childWidth, -1, true);
        }
    }

    /**
     * Measures each column as the widest cell in it across all fields, then picks one of three
     * arrangements, appends its rows to list and sets width. horizontalCellLayout sets children's
     * x relative to their cell; here x is shifted by the column offset where columns share a row.
     */
    private void horizontalLayout(int maxWidth, int spacing, RowList list)
    {
        int leftWidth = 0;
        int middleWidth = 0;
        int rightWidth = 0;

        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            if (field.leftFirst >= 0) {
                int cellWidth = horizontalCellLayout(field.leftFirst, field.leftLast);
                if (cellWidth > leftWidth) {
                    leftWidth = cellWidth;
                }
            }
            if (field.middleFirst >= 0) {
                int cellWidth = horizontalCellLayout(field.middleFirst, field.middleLast);
                if (cellWidth > middleWidth) {
                    middleWidth = cellWidth;
                }
            }
            if (field.rightFirst >= 0) {
                int cellWidth = horizontalCellLayout(field.rightFirst, field.rightLast);
                if (cellWidth > rightWidth) {
                    rightWidth = cellWidth;
                }
            }
        }

        // A maxWidth of 0 or less is treated as unlimited, so wrapping never happens.
        if (maxWidth <= 0) {
            maxWidth = Integer.MAX_VALUE;
        }

        // A one-space gap is added only next to a non-empty middle column. When no field has a
        // middle part, the left and right columns touch.
        final int leftGap = (leftWidth > 0 && middleWidth > 0) ? spacing : 0;
        final int middleGap = (middleWidth > 0 && rightWidth > 0) ? spacing : 0;

        // Wrapping is considered only when the full three-column width exceeds maxWidth. Example:
        // left 120, middle 150, right 60, space 5 and maxWidth 300 give 340 > 300. Middle plus
        // right is 215, which fits, so each field gets two rows and width becomes max(215, 120) =
        // 215.
        if (wrapRows &&
            (leftWidth + leftGap + middleWidth + middleGap + rightWidth ) > maxWidth) {
            if ((middleWidth + middleGap + rightWidth) <= maxWidth) {
                /*
                 * The three columns don't fit on a single line.
                 * So, make a row of label, then a row of (input + comment).
                 */
                width = middleWidth + middleGap + rightWidth;
                if (leftWidth > width) {
                    width = leftWidth;
                }

                // Each field gives a label row, then one row from the first middle (or right)
                // child to the last child of the field.
                for (Field field: fields) {
                    if (field.leftFirst >= 0) {
                        list.appendRow(field.leftFirst, field.leftLast);
                    }

                    int rowFirst = -1, rowLast = -1;
                    if (field.middleFirst >= 0) {
                        rowFirst = field.middleFirst;
                        rowLast = field.middleLast;
                    }
                    if (field.rightFirst >= 0) {
                        if (rowFirst < 0) {
                            rowFirst = field.rightFirst;
                        }
                        rowLast = field.rightLast;
                    }
                    if (rowFirst >= 0) {
                        list.appendRow(rowFirst, rowLast);
                    }

                    if (field.rightFirst >= 0) {
                        // Right cells move past the whole middle column so they line up across
                        // fields. Middle cells stay at their cell offset because the label has its
                        // own row.
                        int gap = middleWidth + middleGap; // Shift to right.
                        for (int k = field.rightFirst; k <= field.rightLast; k++) {
                            Gadget g = children[k];
                            g.x += gap;
                        }
                    }
                }
            }
            else {
                /*
                 * Even the middle and right columns don't fit on a single line.
                 * So, make a row of label, a row of input, a row of comment... and so on.
                 */
                width = leftWidth;
                // Width is the widest single column, since every part has its own row starting at
                // x 0.
                if (middleWidth > width) {
                    width = middleWidth;
                }
                if (rightWidth > width) {
                    width = rightWidth;
                }

                for (Field field: fields) {
                    if (field.leftFirst >= 0) {
                        list.appendRow(field.leftFirst, field.leftLast);
                    }
                    if (field.middleFirst >= 0) {
                        list.appendRow(field.middleFirst, field.middleLast);
                    }
                    if (field.rightFirst >= 0) {
                        list.appendRow(field.rightFirst, field.rightLast);
                    }
                }

                // NOP: when rows of left, middle, right fields are stacked,
                // these columns are left-aligned. No need to do anything.
            }
        }
        else {
            // Example: left 80, gap 5, middle 150, gap 5 and right 60 give width 245. Middle cells
            // shift by 85 and right cells by 240.
            width = leftWidth + leftGap + middleWidth + middleGap + rightWidth;

            // One row per field, from its first to its last child, which works because the parts
            // are contiguous.
            for (Field field: fields) {
                int rowFirst = -1, rowLast = -1;
                if (field.leftFirst >= 0) {
                    rowFirst = field.leftFirst;
                    rowLast = field.leftLast;
                }
                if (field.middleFirst >= 0) {
                    if (rowFirst < 0) {
                        rowFirst = field.middleFirst;
                    }
                    rowLast = field.middleLast;
                }
                if (field.rightFirst >= 0) {
                    if (rowFirst < 0) {
                        rowFirst = field.rightFirst;
                    }
                    rowLast = field.rightLast;
                }

                if (rowFirst >= 0) {
                    list.appendRow(rowFirst, rowLast);
                }

                if (field.middleFirst >= 0) {
                    // Shift to right.
                    int gap = leftWidth + leftGap;
                    for (int k = field.middleFirst; k <= field.middleLast; k++) {
                        Gadget g = children[k];
                        g.x += gap;
                    }
                }
                if (field.rightFirst >= 0) {
                    // Shift to right.
                    int gap = leftWidth + leftGap + middleWidth + middleGap;
                    for (int k = field.rightFirst; k <= field.rightLast; k++) {
                        Gadget g = children[k];
                        g.x += gap;
                    }
                }
            }
        }

        // Keeps at least 1 pixel of width when nothing has width.
        if (width == 0) {
            width = 1;
        }
    }

    /**
     * Places a cell's gadgets left to right from 0. Between neighbours it uses the larger of the
     * previous right margin and the next left margin; negative margins count as 0 and outer
     * margins are ignored. Returns the cell width. Example: widths 40 and 30, with margins 8 and 5
     * between them, give x 0 and 48 and width 78.
     */
    private int horizontalCellLayout(int first, int last)
    {
        int offset = 0; // Current x position within the cell.
        int previousMarginRight = 0;

        for (int k = first; k <= last; k++) {
            Gadget gadget = children[k];

            Style style = ((Styled)gadget).getStyle();
            int marginLeft = style.marginLeft; if (marginLeft < 0) marginLeft = 0;
            int marginRight = style.marginRight; if (marginRight < 0) marginRight = 0;

            if (k > first) {
                // Compute the max of this margin-left and previous margin-right.
                offset += (marginLeft > previousMarginRight) ? marginLeft : previousMarginRight;
            }
            gadget.x = offset;
            offset += gadget.width;

            previousMarginRight = marginRight;
        }
        return offset;
    }

    /**
     * For each row it first places every aligned child relative to a baseline at y 0, with the
     * ascent above it. It tracks the aligned extent minY..maxY and the tallest unaligned child. It
     * then turns these into y positions below the rows already stacked, adds leading between rows,
     * and records the first and last baselines.
     */
    private void verticalLayout(Row[] rows, int rowCount, int leading,
                                int ascent, int descent)
    {
        // Sentinels that the first aligned child replaces; minY still at EG afterwards means the
        // row had no aligned child.
        final int EG = Integer.MAX_VALUE;
        final int _EG = Integer.MIN_VALUE;

        height = 0;
        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            final int first = rows[rowIndex].first;
            final int last = rows[rowIndex].last;

            int minY = EG;
            int maxY = _EG;
            int floatHeight = 0;

            for (int k = first; k <= last; k++) {
                Gadget gadget = children[k];
                Style style = ((Styled)gadget).getStyle();

                boolean unpositioned = false;
                switch (style.verticalAlign) {
                case SUPER:
                case SUB:
                    {
                        // SUPER raises the child by descent and SUB lowers it by descent. Example:
                        // descent 3 and first baseline 10 give y -13 for SUPER and -7 for SUB.
                        int offset = (style.verticalAlign == Style.VerticalAlign.SUPER) ? -descent
                                                                                        :  descent;

                        int firstBaseLine;
                        if ((gadget instanceof TextLines) &&
                            (firstBaseLine = ((TextLines)gadget).getFirstBaseLine()) >= 0) {
                            gadget.y = offset - firstBaseLine;
                            break;
                        }
                        // else
                        gadget.y = offset - gadget.height; // Simplified.
                        break;
                    }

                case TOP:
                    gadget.y = -ascent;
                    break;

                case BOTTOM:
                    gadget.y = +descent - gadget.height;
                    break;

                case MIDDLE:
                    // Example: ascent 12, descent 3 and height 10 give -9/2 = -4 (integer
                    // division) minus 5 = -9.
                    gadget.y = -(ascent - descent)/2 - gadget.height/2;
                    break;

                case BASELINE:
                    {
                        int firstBaseLine;
                        if ((gadget instanceof TextLines) &&
                            (firstBaseLine = ((TextLines)gadget).getFirstBaseLine()) >= 0) {
                            gadget.y = -firstBaseLine;
                            break;
                        }
                        // else
                        gadget.y = -gadget.height; // Simplified.
                        break;
                    }

                default:
                    unpositioned = true;
                    break;
                }

                if (unpositioned) {
                    // Children without a vertical-align do not affect the
                    // vertical bounds, but their height is still tracked.
                    if (gadget.height > floatHeight) {
                        floatHeight = gadget.height;
                    }

                }
                else {
                    if (gadget.y < minY) {
                        minY = gadget.y;
                    }
                    if (gadget.y+gadget.height > maxY) {
                        maxY = gadget.y+gadget.height;
                    }
                }
            }

            // With only unaligned children, the bounds become -floatHeight..0. The row is then as
            // tall as the tallest of them, with the baseline at its bottom.
            if (minY == EG) {
                // No child of this row has a vertical-align style.
                minY = -floatHeight;
                maxY = 0;
            }

            // Example: aligned extent -12..3 (15) and an unaligned child 25 tall give minY = -12 -
            // 5 = -17. The row is then 25 tall, with its baseline 17 below the row top.
            if (floatHeight > maxY-minY) {
                // Center the vertical bounds within the taller unaligned children.
                minY -= (floatHeight-(maxY-minY))/2;
            }
            else {
                // Otherwise the aligned extent sets the row height.
                floatHeight = maxY-minY;
            }

            if (rowIndex > 0) {
                height += leading;
            }

            // TOP and BOTTOM children are pinned to the row edges. Unaligned children go to the
            // row top. All others keep their offset from minY.
            for (int k = first; k <= last; k++) {
                // Runs after the row height is known, so BOTTOM can meet the row's bottom edge.
                Gadget gadget = children[k];
                Style style = ((Styled)gadget).getStyle();

                switch (style.verticalAlign) {
                case TOP:
                    gadget.y = height;
                    break;

                case BOTTOM:
                    gadget.y = height + floatHeight - gadget.height;
                    break;

                case SUPER:
                case SUB:
                case MIDDLE:
                case BASELINE:
                    // Simplified: children with middle, sub and super vertical-align style
                    // are just elevated (if needed).
                    gadget.y = height + (gadget.y - minY);
                    break;

                default:
                    gadget.y = height;
                    break;
                }
            }

            // Baselines are measured from the form's top: -minY below the first row's top and
            // -minY below the last row's top.
            if (rowIndex == 0) {
                firstBaseLine = -minY;
            }
            if (rowIndex == rowCount-1) {
                lastBaseLine = (height-minY);
            }

            // Sum of row heights plus leading between rows, at least 1.
            height += floatHeight;
        }

        if (height == 0) {
            height = 1;
        }
    }

    /**
     * Follows the same third-of-width rule as layoutChildren. From the content width it takes a
     * third, removes the gadget's positive horizontal margins and keeps at least 1. A width of 0
     * or less is left as reported, and the height is always -1.
     */
    @Override public
    void getSizeConstraints(Gadget gadget, Dimension dimension)
    {
        Box.getContentSizeConstraints(this, this.style, dimension);
        dimension.height = -1;

        if (dimension.width > 0) {
            dimension.width /= 3;

            Style style = ((Styled)gadget).getStyle();
            if (style.marginLeft > 0) {
                dimension.width -= style.marginLeft;
            }
            if (style.marginRight > 0) {
                dimension.width -= style.marginRight;
            }
            if (dimension.width <= 0) {
                dimension.width = 1;
            }
        }

    }

    /**
     * A form with no fields is 1 by 1, widened to the given width when that is positive.
     */
    @Override protected
    void layoutEmptyContent(int width, int maxHeight)
    {
        this.width = 1;
        this.height = 1;
        if (width > 0 && this.width < width) {
            this.width = width;
        }
    }

    @Override protected
    void paintEmptyContent(Graphics graphics)
    {
        // Nothing to paint.
    }
}
