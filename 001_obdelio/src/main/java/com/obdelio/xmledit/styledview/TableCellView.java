package com.obdelio.xmledit.styledview;

/**
 * A view which is a cell of a {@link TableView}: where the cell is placed
 * in the table and how wide it is.
 * <blockquote><font color=red>Not public API.</font></blockquote>
 */
public interface TableCellView extends StyledElementView
{
    /**
     * The first column of the cell (0-based), -1 for the next free one.
     */
    public int getStartColumn();

    public int getColumnSpan();

    public int getRowSpan();

    /**
     * The specified width in pixels (or percents if isWidthSpec1Percent);
     * -1 if unspecified.
     */
    public int getWidthSpec1();

    public boolean isWidthSpec1Percent();

    /**
     * The specified proportional width; -1 if unspecified.
     */
    public int getWidthSpec2();
}
