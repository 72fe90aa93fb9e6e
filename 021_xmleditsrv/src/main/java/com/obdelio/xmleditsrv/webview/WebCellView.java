/*
 * Table cell view, rendered as td through WebCell's default tag. It caches its grid start column,
 * its spans and two width specs from ViewParameters when the styled view is initialized.
 */
package com.obdelio.xmleditsrv.webview;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styled.ViewParameters;

class WebCellView extends WebElementView implements WebCell
{
    private int startColumn;
    private int columnSpan;
    private int rowSpan;
    private int widthSpec1;
    private boolean widthSpec1IsPercent;
    private int widthSpec2;

    public WebCellView(Element element)
    {
        super(element);

        // These are the values before initStyledView runs: no start column, one row and one
        // column, and -1 for both widths, meaning "not found".
        startColumn = -1;
        columnSpan = 1;
        rowSpan = 1;
        widthSpec1 = -1;
        widthSpec1IsPercent = false;
        widthSpec2 = -1;
    }

    public void initStyledView(Style style, ViewParameters params, boolean isInline) 
    {
        // Stored before delegating to the superclass, so the getters report the new values from
        // then on.
        startColumn = params.startColumn;
        rowSpan = params.rowSpan;
        columnSpan = params.columnSpan;

        widthSpec1 = params.width;
        widthSpec1IsPercent = params.widthIsPercent;
        widthSpec2 = params.proportionalWidth;

        super.initStyledView(style, params, isInline);
    }

    public int getStartColumn()
    {
        return startColumn;
    }

    public int getColumnSpan()
    {
        return columnSpan;
    }

    public int getRowSpan()
    {
        return rowSpan;
    }

    public int getWidthSpec1()
    {
        return widthSpec1;
    }
        
    public boolean isWidthSpec1Percent()
    {
        return widthSpec1IsPercent;
    }
        
    public int getWidthSpec2()
    {
        return widthSpec2;
    }
}
