package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styled.StyledView;

/**
 * {@link StyledTreeView} that displays the <code>display: table-column-group</code>
 * style. 
 * <blockquote><font color=red>Not public API.</font></blockquote>
 *
 */
public class ColumnGroupView extends ColumnView
{
    // ------------------------------------------------------------------------
    // Constructors and methods
    // ------------------------------------------------------------------------

    public ColumnGroupView(Element elem, Style style)
    {
        super(elem, style);
    }

    // from the ColumnView class

    @Override
    public StyledView.Display getDisplay()
    {
        // Only the display type differs from ColumnView; width handling is inherited.
        return StyledView.Display.TABLE_COLUMN_GROUP;
    }
}
