package com.obdelio.xmledit.styled;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.xmledit.stylesheet.StyleValue;

/**
 * The parameters of a view which are not part of its {@link Style}: its
 * display, its generated content and the table and collapsing properties.
 * Filled by {@link ViewFactoryBase#specToStyle} from a StyleSpec; a new
 * instance holds the initial values of these properties.
 */
public final class ViewParameters
{
    /** The display of the view (INLINE, BLOCK, TABLE_CELL, CUSTOM...). */
    public StyleValue.Keyword display = StyleValue.Keyword.INLINE;

    /** The arguments of <code>display: view(...)</code>. */
    public StyleValue[] customDisplaySpec;

    /** The generated content (content property), or null. */
    public ElementViewPartBase[] content;

    /** The content shown when the view is collapsed, or null. */
    public ElementViewPartBase[] collapsedContent;

    /** The tool tip of the view, or null. */
    public String toolTip;

    /** Pixels between a marker and its list item; MAX_VALUE means fill. */
    public int markerOffset = getDefaultMarkerOffset();

    /** Width in pixels, or in percent when widthIsPercent; -1 for auto. */
    public int width = -1;
    public boolean widthIsPercent;
    /** Proportional column width (<code>2*</code>), or -1. */
    public int proportionalWidth = -1;
    /** Height in pixels, or -1 for auto. */
    public int height = -1;

    public StyleValue.Keyword captionSide = StyleValue.Keyword.TOP;
    public int borderHorizontalSpacing = 2;
    public int borderVerticalSpacing = 2;
    /** Number of columns of a table, or 0 when unspecified. */
    public int columnCount;
    public int rowSpan = 1;
    public int columnSpan = 1;
    /** First column (0-based) of a cell, or -1 for the next free one. */
    public int startColumn = -1;
    public boolean resizableColumns;

    public boolean collapsible;
    public boolean collapsed;
    public int notCollapsibleHead;
    public int notCollapsibleFoot;
    /** Alignment of the collapsed content, or null for auto. */
    public Style.TextAlign collapsedContentAlign;

    public boolean hideTags;

    private static int defaultMarkerOffset;

    /**
     * Returns the marker offset used for <code>marker-offset: auto</code>:
     * 8 pixels, scaled like the rest of the user interface.
     */
    public static synchronized int getDefaultMarkerOffset()
    {
        if (defaultMarkerOffset == 0) {
            defaultMarkerOffset = AWTUtil.px(8);
        }
        return defaultMarkerOffset;
    }
}
