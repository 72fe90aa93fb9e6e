/*
 * Base for custom parts, holding the owner element, the manager that queues their client events
 * and a string id that identifies the part in those events.
 */
package com.obdelio.xmleditsrv.webview;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.styled.CustomViewManager;

public abstract class WebCustomPart implements CustomViewManager.CustomView
{
    public final Element ownerElement;
    public final WebCustomViewManager customViewManager;
    public final String id;
		
    protected WebCustomPart(Element element,
                            WebCustomViewManager customViewManager)
    {
        this.ownerElement = element;
        this.customViewManager = customViewManager;
        // The id is "xxe-cp-" followed by the identity hash in base 36. For example, a hash of 100
        // gives "xxe-cp-2s".
        id = "xxe-cp-" + Integer.toString(
            System.identityHashCode(this), Character.MAX_RADIX);
    }

    //--------------------------------------------------------------
    // Usual methods.
    //--------------------------------------------------------------

    public void customViewRemoved()
    {
    }
}
