/*
 * Table column view that records a width spec, which may be a percentage, from ViewParameters
 * during styled-view initialization and reports itself as a tree view.
 */
package com.obdelio.xmleditsrv.webview;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styled.ViewParameters;

class WebColumnView extends WebElementView implements WebColumn
{
    private int widthSpec;
    private boolean widthSpecIsPercent;

    public WebColumnView(Element element)
    {
        super(element);

        // Before initStyledView, the width is -1, meaning unspecified, and is not a percentage.
        widthSpec = -1;
        widthSpecIsPercent = false;
    }

    public void initStyledView(Style style, ViewParameters params,
                               boolean isInline) 
    {
        // Copied before super.initStyledView so the getters already hold the new width afterwards.
        widthSpec = params.width;
        widthSpecIsPercent = params.widthIsPercent;

        super.initStyledView(style, params, isInline);
    }
        
    public int getWidthSpec()
    {
        return widthSpec;
    }
        
    public boolean isWidthSpecPercent()
    {
        return widthSpecIsPercent;
    }

    //--------------------------------------------------------------

    public boolean isTreeView()
    {
        // Always true for columns and column groups.
        return true;
    }
}
