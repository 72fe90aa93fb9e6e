/*
 * Element view that behaves as a BlockGroupView except that it reports its display as a table row.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styled.StyledView;

public class RowView extends BlockGroupView
{
    public RowView(Element element, Style style)
    {
        super(element, style);
    }

    // --------------------------------------------------------------------

    public StyledView.Display getDisplay()
    {
        return StyledView.Display.TABLE_ROW;
    }
}
