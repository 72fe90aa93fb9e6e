/*
 * Marks an element view as a WebTable, adding no behaviour of its own.
 */
package com.obdelio.xmleditsrv.webview;

import com.obdelio.xml.doc.Element;

class WebTableView extends WebElementView implements WebTable
{
    public WebTableView(Element ownerElement)
    {
	super(ownerElement);
    }
}
