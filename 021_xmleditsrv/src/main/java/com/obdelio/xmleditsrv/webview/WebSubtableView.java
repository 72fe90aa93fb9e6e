/*
 * A subtable element view that reuses WebCellView's behaviour and is typed as WebSubtable.
 */
package com.obdelio.xmleditsrv.webview;

import com.obdelio.xml.doc.Element;

/*package*/ class WebSubtableView extends WebCellView implements WebSubtable
{

    public WebSubtableView(Element element)
    {
        super(element);
    }
}
