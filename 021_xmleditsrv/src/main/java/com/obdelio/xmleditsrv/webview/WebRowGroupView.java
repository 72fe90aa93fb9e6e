/*
 * An element view for a table row group that stores the header-role flag read by the view tag that
 * WebRowGroup provides by default.
 */
package com.obdelio.xmleditsrv.webview;

import com.obdelio.xml.doc.Element;

/*package*/ class WebRowGroupView extends WebElementView implements WebRowGroup
{

    /**
     * False by default, so a new row group uses plain tbody until setHeaderRole(true) is called.
     */
    private boolean headerRole = false;

    public WebRowGroupView(Element element)
    {
        super(element);
    }

    // -----------------------------------------------------------------------
    //
    // WebRowGroup stuff
    //
    // -----------------------------------------------------------------------

    public void setHeaderRole(boolean yesno)
    {
        headerRole = yesno;
    }

    public boolean hasHeaderRole()
    {
        return headerRole;
    }
}
