/*
 * Paragraph view for table cells that reports a TABLE_CELL display and supplies placement and
 * width data through TableCellView. The values are kept in a CellViewSettings object only when at
 * least one differs from its default. Otherwise the getters return -1 start column, span 1 for
 * rows and columns, -1 for both widths and false for percent.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styled.StyledView;
import com.obdelio.xmledit.styled.ViewParameters;

/**
 * {@link StyledInnerView} that displays the <code>display: table-cell</code>
 * style.
 * <blockquote><font color=red>Not public API.</font></blockquote>
 *
 */
public class CellView extends ParagraphView implements TableCellView
{

    /**
     * Null means every cell value is at its default; the getters check for null.
     */
    private CellViewSettings settings;
    // ------------------------------------------------------------------------
    // Constructors and methods
    // ------------------------------------------------------------------------

    public CellView(Element elem, Style style)
    {
        super(elem, style);
    }

    // from the StyledView interface

    public void initView(ViewParameters viewParams, 
                         ViewParameters startLabelParams, Style startLabelStyle,
                         ViewParameters endLabelParams, Style endLabelStyle,
                         StyledViewFactory viewFactory)
    {
        // A settings object is needed when there is a positive width, a non-negative proportional
        // width, a start column, or a span above 1. A percent flag alone, for example with width
        // 0, does not trigger it.
        if (viewParams.width > 0 || viewParams.proportionalWidth >= 0 ||
                viewParams.startColumn >= 0 ||
                viewParams.columnSpan > 1 || viewParams.rowSpan > 1) {
            // width maps to widthSpec1 and proportionalWidth to widthSpec2. Example: columnSpan 2
            // alone still stores width, percent flag and the -1 or 0 values for the rest.
            settings = new CellViewSettings(viewParams.width, viewParams.widthIsPercent,
                    viewParams.proportionalWidth,
                    viewParams.startColumn,
                    viewParams.columnSpan, viewParams.rowSpan);
        }

        // Cell settings are captured before ParagraphView initialization runs.
        super.initView(viewParams, 
                       startLabelParams, startLabelStyle,
                       endLabelParams, endLabelStyle,
                       viewFactory);
    }
    // from the TableCellView interface

    @Override
    public int getStartColumn()
    {
        // -1 when no start column was given.
        return (settings == null)? -1 : settings.startColumn;
    }

    @Override
    public int getColumnSpan()
    {
        return (settings == null)? 1 : settings.columnSpan;
    }

    @Override
    public int getRowSpan()
    {
        return (settings == null)? 1 : settings.rowSpan;
    }

    @Override
    public int getWidthSpec1()
    {
        // -1 means no first width spec; a stored value may be 0 when settings exist for another
        // reason.
        return (settings == null)? -1 : settings.widthSpec1;
    }

    @Override
    public boolean isWidthSpec1Percent()
    {
        return (settings == null)? false : settings.widthSpec1IsPercent;
    }

    @Override
    public int getWidthSpec2()
    {
        return (settings == null)? -1 : settings.widthSpec2;
    }

    @Override
    public StyledView.Display getDisplay()
    {
        return StyledView.Display.TABLE_CELL;
    }

    @Override
    public boolean isInlineDisplay()
    {
        return false;
    }
}
