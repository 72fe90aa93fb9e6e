/*
 * A TableView nested as a cell of an enclosing table. When the view parameters specify a width or
 * placement, initView keeps them in a CellViewSettings. The TableCellView getters return those
 * values, or defaults when nothing was specified. It always reports the SUBTABLE display and is
 * never inline.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styled.StyledView;
import com.obdelio.xmledit.styled.ViewParameters;

// The only notable difference with TableView is that some settings of
// a TableCellView are supported.

public class SubtableView extends TableView
    implements TableCellView
{
    /**
     * Null unless initView found at least one cell parameter specified; each getter checks for
     * null and falls back to a default.
     */
    private CellViewSettings settings;

    public SubtableView(Element model, Style style)
    {
        super(model, style);
    }

    // ------------------------------------------------------------------------

    public void initView(
        ViewParameters viewParams,
        ViewParameters startParams,
        Style startStyle,
        ViewParameters endParams,
        Style endStyle,
        StyledViewFactory factory)
    {
        // Values of the defaults count as unspecified: a width of 0 or less, a negative
        // proportional width, a negative start column, and spans of 1 or less. For example,
        // columnSpan 2 with everything else at default still creates settings, so getColumnSpan
        // returns 2.
        if (viewParams.width > 0 ||
            viewParams.proportionalWidth >= 0 ||
            viewParams.startColumn >= 0 ||
            viewParams.columnSpan > 1 ||
            viewParams.rowSpan > 1)
        {
            settings = new CellViewSettings(
                viewParams.width,
                viewParams.widthIsPercent,
                viewParams.proportionalWidth,
                viewParams.startColumn,
                viewParams.columnSpan,
                viewParams.rowSpan);
        }

        // Runs after settings is assigned, so the TableView setup sees the cell settings already
        // in place.
        super.initView(viewParams, startParams, startStyle, endParams, endStyle, factory);
    }

    public int getStartColumn()
    {
        // -1 when no start column is given; spans default to 1 and the width values to -1 and
        // not-percent.
        return (settings == null) ? -1 : settings.startColumn;
    }

    public int getColumnSpan()
    {
        return (settings == null) ? 1 : settings.columnSpan;
    }

    public int getRowSpan()
    {
        return (settings == null) ? 1 : settings.rowSpan;
    }

    public int getWidthSpec1()
    {
        return (settings == null) ? -1 : settings.widthSpec1;
    }

    public boolean isWidthSpec1Percent()
    {
        return (settings == null) ? false : settings.widthSpec1IsPercent;
    }

    public int getWidthSpec2()
    {
        return (settings == null) ? -1 : settings.widthSpec2;
    }

    public StyledView.Display getDisplay()
    {
        return StyledView.Display.SUBTABLE;
    }

    public boolean isInlineDisplay()
    {
        return false;
    }
}
