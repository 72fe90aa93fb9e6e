/*
 * Tree view for table columns that records a width spec and its percent flag from the view
 * parameters and reports them through TableColumnWidth, with display TABLE_COLUMN. Until initView
 * runs, the width spec is -1 and the flag is false.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styled.StyledView;
import com.obdelio.xmledit.styled.TableColumnWidth;
import com.obdelio.xmledit.styled.ViewParameters;

/**
 * {@link StyledTreeView} that displays the <code>display: table-column</code> style.
 * <blockquote><font color=red>Not public API.</font></blockquote>
 *
 */
public class ColumnView extends StyledTreeView implements TableColumnWidth
{
    // ------------------------------------------------------------------------
    // Private data members
    // ------------------------------------------------------------------------

    private int widthSpec = -1;
    /**
     * Tells whether widthSpec is a percentage rather than an absolute width.
     */
    private boolean widthSpecIsPercent;

    // ------------------------------------------------------------------------
    // Constructors and methods
    // ------------------------------------------------------------------------

    public ColumnView(Element elem, Style style)
    {
        super(elem, false, style);
    }

    // from the StyledView interface

    public void initView(ViewParameters viewParams, 
                         ViewParameters startLabelParams, Style startLabelStyle,
                         ViewParameters endLabelParams, Style endLabelStyle,
                         StyledViewFactory viewFactory)
    {
        // Copied as-is before superclass initialization, with no range check, so 0 or negative
        // values pass through.
        widthSpec = viewParams.width;
        widthSpecIsPercent = viewParams.widthIsPercent;
        
        super.initView(viewParams, 
                       startLabelParams, startLabelStyle,
                       endLabelParams, endLabelStyle,
                       viewFactory);
    }

    // from the TableColumnWidth interface

    @Override
    public int getWidthSpec()
    {
        // Returns -1 if initView has not run.
        return widthSpec;
    }

    @Override
    public boolean isWidthSpecPercent()
    {
        return widthSpecIsPercent;
    }
    
    /**
     * Subclasses such as ColumnGroupView override this to report a different display.
     */
    @Override
    public StyledView.Display getDisplay()
    {
        return StyledView.Display.TABLE_COLUMN;
    }
}
