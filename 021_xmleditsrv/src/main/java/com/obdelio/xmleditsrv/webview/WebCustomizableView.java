/*
 * Element view in the web view that can host custom parts.
 */
package com.obdelio.xmleditsrv.webview;

import com.obdelio.xmledit.view.ElementView;

public interface WebCustomizableView extends ElementView, WebView
{
    void addCustomPart(WebCustomPart customPart);
}
