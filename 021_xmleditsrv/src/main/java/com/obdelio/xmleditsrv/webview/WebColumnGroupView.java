/*
 * Column group view that inherits all width handling from WebColumnView unchanged.
 */
package com.obdelio.xmleditsrv.webview;

import com.obdelio.xml.doc.Element;

class WebColumnGroupView extends WebColumnView implements WebColumnGroup
{
    public WebColumnGroupView(Element element)
    {
        super(element);
    }
}
