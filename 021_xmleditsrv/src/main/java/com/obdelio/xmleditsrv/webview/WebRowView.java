/*
 * An element view for a table row, taking its tr view tag from WebRow.
 */
package com.obdelio.xmleditsrv.webview;

import com.obdelio.xml.doc.Element;

/*package*/ class WebRowView extends WebElementView implements WebRow
{

    public WebRowView(Element element)
    {
        super(element);
    }
}
